/*
 * Shows the peeked family's name, number and headcount, then a join button only when the peek
 * allows joining.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.FamilyPeek
import app.ui.components.KeyValueRow
import app.ui.components.RenderBlockButton

class JoinFamilyInfo(
    private val peek: FamilyPeek,
    private val onJoin: () -> Unit,
    private val isJoining: Boolean,
) {
    @Composable
    fun ColumnScope.renderJoinFamilyInfo() {
        // A null family skips all three rows, but the button can still appear.
        peek.family?.let { family ->
            KeyValueRow("家庭", family.name)
            KeyValueRow("编号", family.familyNo)
            // A maxSize of zero or less counts as no cap: 3 of 10 shows "3/10", while maxSize 0
            // shows "3 人".
            KeyValueRow("人数", if (family.maxSize > 0) "${family.memberCount}/${family.maxSize}" else "${family.memberCount} 人")
        }
        if (peek.canJoin) {
            // Disabled while isJoining is true, so it cannot be pressed again until that turns
            // false.
            RenderBlockButton("确认加入家庭", onJoin, enabled = !isJoining)
        }
    }
}
