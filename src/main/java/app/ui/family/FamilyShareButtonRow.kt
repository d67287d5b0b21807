/*
 * Renders the share and close buttons as two equal-width halves of a row, each with weight 1f.
 */
package app.ui.family

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.RenderButton

@Composable
internal fun RowScope.renderShareActions(onClose: () -> Unit, shareState: MutableState<Boolean>) {
    // Closes the sheet first, then opens the share dialog.
    val onShare = remember(onClose) {
        {
            onClose()
            shareState.value = true
        }
    }
    RenderButton(
        text = "分享给家人",
        onClick = onShare,
        modifier = Modifier.weight(1f),
        size = ButtonSize.Lg,
        tag = "family-screen.family-screen.button-2",
    )
    // Close calls onClose directly and leaves shareState unchanged, so only the share button opens
    // the share dialog.
    RenderButton(
        text = "关闭",
        onClick = onClose,
        modifier = Modifier.weight(1f),
        style = ButtonStyle.Quiet,
        size = ButtonSize.Lg,
        tag = "family-screen.family-screen.button-3",
    )
}
