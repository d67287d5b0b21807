/*
 * Puts the join-confirmation buttons side by side in the shared button row, for use inside a
 * column-based sheet.
 */
package app.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppButtonRow

@Composable
internal fun ColumnScope.JoinConfirmSheetActions(
    isJoining: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    AppButtonRow {
        JoinConfirmButtonRow(
            isJoining = isJoining,
            onConfirm = onConfirm,
            onCancel = onCancel,
        )
    }
}
