/*
 * Immutable state for a feedback ticket detail screen; the defaults describe the first load in
 * progress, with no detail and no errors.
 */
package app.feedback

import app.model.FeedbackTicketDetail

data class FeedbackDetailState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val detail: FeedbackTicketDetail? = null,
    val error: String? = null,
    val errorCode: Int? = null,
    val sendError: String? = null,
    val sending: Boolean = false,
    val sentTick: Int = 0,
)
