package app.feedback

import app.model.FeedbackTicket

/**
 * State of [TicketListViewModel]: the first load starts as loading on page 1 with the "全部" filter.
 */
data class FeedbackListState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val items: List<FeedbackTicket> = emptyList(),
    val filterIndex: Int = 0,
    val filterKeys: Set<String> = emptySet(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val error: String? = null,
    val message: String? = null,
)
