package app.ui.signin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.ButtonStyle
import app.ui.components.AppBlockButton

/**
 * Only forwards the tap to onClick; the caller decides what dismissing the sheet does.
 */
@Composable
internal fun ColumnScope.SignInRulesSheetButton(onClick: () -> Unit) {
    AppBlockButton(
        text = "知道了",
        onClick = onClick,
        variant = ButtonStyle.Quiet,
    )
}
