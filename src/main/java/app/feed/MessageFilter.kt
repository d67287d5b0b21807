package app.feed

/**
 * A filter option for the message list.
 */
data class MessageFilter(
    val code: String,
    val name: String,
)
