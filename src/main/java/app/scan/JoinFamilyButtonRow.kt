/*
 * Shows retry and cancel as two equal-width large buttons, with cancel in the quieter style.
 */
package app.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.RenderButton

@Composable
internal fun RowScope.JoinFamilyButtonRow(
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    // Neither button takes an enabled flag, so both stay tappable, and weight 1f on each splits
    // the row evenly.
    RenderButton(
        text = "重试",
        modifier = Modifier.weight(1f),
        onClick = onRetry,
        size = ButtonSize.Lg,
        testTag = "scan-screen.join-family-screen.button",
    )
    RenderButton(
        text = "取消",
        onClick = onCancel,
        modifier = Modifier.weight(1f),
        style = ButtonStyle.Quiet,
        size = ButtonSize.Lg,
        testTag = "scan-screen.join-family-screen.button-2",
    )
}
