/*
 * Puts the retry and cancel buttons in the shared button row for use inside a column-based sheet.
 */
package app.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppButtonRow

@Composable
internal fun ColumnScope.JoinFamilySheetActions(
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    AppButtonRow {
        JoinFamilyButtonRow(
            onRetry = onRetry,
            onCancel = onCancel,
        )
    }
}
