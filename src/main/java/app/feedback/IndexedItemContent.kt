/*
 * Draws the message bubble for the attachment at a given index and routes image taps to a shared
 * selection state.
 */
package app.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.model.AttachmentItem

/**
 * LazyColumn 中按序号渲染的单项消息。
 */
private class IndexedItemContent(
    private val attachments: List<AttachmentItem>,
    private val state: MutableState<Pair<AttachmentItem, Int>?>,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val attachment = attachments[index]
        // Keyed only on the attachment, so a changed state holder keeps the old selector.
        val selector = remember(attachment) { AttachmentSelector(attachment, state) }
        MessageBubbleEntry(
            attachment = attachment,
            onImageClick = selector::select,
        )
    }
}
