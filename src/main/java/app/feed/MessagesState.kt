package app.feed

/**
 * State for the message feed UI.
 */
data class MessagesState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val items: List<Any> = emptyList(),
    val filters: List<MessageFilter> = emptyList(),
    val selectedCode: String? = null,
    val error: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val unreadCount: Int = 0,
    val moreError: String? = null,
)
