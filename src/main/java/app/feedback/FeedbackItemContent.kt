/*
 * Holds a ticket and its click handler so that a lazy list item can draw the ticket header by
 * passing both to TicketHeadEntry.
 */
package app.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.model.FeedbackTicketDetail

/**
 * 列表中显示工单抬头的一项。
 */
internal class FeedbackItemContent(
    private val ticket: FeedbackTicketDetail,
    private val onClick: () -> Unit,
) {
    @Composable
    fun renderItem(scope: LazyItemScope) {
        TicketHeadEntry(
            ticket = ticket,
            onClick = onClick,
        )
    }
}
