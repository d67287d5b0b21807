package app.feed

import app.model.ContentMessage

/**
 * State for the message feed UI.
 */
data class MessagesState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val items: List<ContentMessage> = emptyList(),
    val filters: List<MessageFilter> = emptyList(),
    val selectedCode: String? = null,
    val error: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val unreadCount: Int = 0,
    val moreError: String? = null,
)

/** The name the screen reads a filter's text by. */
val MessageFilter.label: String get() = name

// The names the message rows read these fields by.
val ContentMessage.isPinned: Boolean get() = pinned
val ContentMessage.category: String? get() = categoryName
val ContentMessage.publishTime: String get() = publishedAt.orEmpty()
val ContentMessage.publishDate: String? get() = publishedAt
