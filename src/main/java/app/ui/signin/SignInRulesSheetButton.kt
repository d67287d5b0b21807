/*
 * Renders the quiet-styled block button for the sign-in rules sheet with a fixed label and passes
 * clicks straight to the caller's handler.
 */
package app.ui.signin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.ButtonStyle
import app.ui.components.RenderBlockButton

@Composable
internal fun ColumnScope.SignInRulesSheetButton(onClick: () -> Unit) {
    RenderBlockButton(
        text = "知道了",
        onClick = onClick,
        style = ButtonStyle.Quiet,
    )
}
