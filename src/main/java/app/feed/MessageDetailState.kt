/*
 * Detail screen state whose defaults mean loading, with no detail or error yet.
 */
package app.feed

import app.model.ContentMessageDetail

data class MessageDetailState(
    val loading: Boolean = true,
    val detail: ContentMessageDetail? = null,
    val error: String? = null,
)
