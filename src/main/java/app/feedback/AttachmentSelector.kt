/*
 * Pairs this attachment with the tapped image index and passes the pair to setTicketPair with the
 * shared state.
 */
package app.feedback

import androidx.compose.runtime.MutableState
import app.model.AttachmentItem

/**
 * 点某张图时，把这一项和图的序号一起记到状态里。
 */
internal class AttachmentSelector(
    private val attachment: AttachmentItem,
    private val state: MutableState<Pair<AttachmentItem, Int>?>,
) {
    fun select(i: Int) {
        val selected = attachment to i
        setTicketPair(state, selected)
    }
}
