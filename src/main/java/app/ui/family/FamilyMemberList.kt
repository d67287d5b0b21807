/*
 * Wraps one member row in a clickable FamilyMemberRowItem with contribution display switched on; a
 * click passes that same row back through onSelect.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.FamilyMemberRow

class FamilyMemberList(
    private val row: FamilyMemberRow,
    private val onSelect: (FamilyMemberRow) -> Unit,
) {
    @Composable
    fun ColumnScope.renderMemberList() {
        FamilyMemberRowItem(
            row = row,
            contributionMode = true,
            showContribution = true,
            onClick = { onSelect(row) },
        )
    }
}
