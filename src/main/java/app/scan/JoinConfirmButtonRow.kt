/*
 * Lays out the join-confirmation buttons as an equal-width pair whose labels, enabled flags and
 * spinner all follow the single isJoining flag.
 */
package app.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.RenderButton

@Composable
internal fun RowScope.JoinConfirmButtonRow(
    isJoining: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // While isJoining is true, this button shows the in-progress label and spinner and is
    // disabled, so a second tap cannot fire onConfirm again.
    RenderButton(
        text = if (isJoining) "加入中…" else "确认加入",
        modifier = Modifier.weight(1f),
        onClick = onConfirm,
        enabled = !isJoining,
        loading = isJoining,
        size = ButtonSize.Lg,
        testTag = "scan-screen.join-family-screen.button-3",
    )
    RenderButton(
        text = "取消",
        onClick = onCancel,
        modifier = Modifier.weight(1f),
        enabled = !isJoining,
        style = ButtonStyle.Quiet,
        size = ButtonSize.Lg,
        testTag = "scan-screen.join-family-screen.button-4",
    )
}
