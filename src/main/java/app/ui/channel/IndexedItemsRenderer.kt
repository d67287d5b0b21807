/*
 * Draws the member row at a lazy-list index by working out first/last flags and per-member
 * permissions, then handing them to renderMemberRow.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.model.ChannelMember

class IndexedItemsRenderer(
    private val members: List<ChannelMember>,
    private val state: ChannelListState,
    private val canPromote: Boolean,
    private val editable: Boolean,
    private val onMemberAction: (ChannelMember) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = members[index]
        val isFirst = index == 0
        // The last row is judged against the state's list, not the rendered one.
        val isLast = index == state.members.lastIndex
        // Promotion needs both the list-wide flag and the member's own flag.
        val memberCanPromote = canPromote && member.canPromote
        val memberEditable = editable
        // Keyed on the callback and member, so the lambda stays the same across recompositions
        // until either changes.
        val memberCallback = remember(onMemberAction, member) { { onMemberAction(member) } }
        renderMemberRow(member, isFirst, isLast, memberCanPromote, memberEditable, memberCallback)
    }
}
