/*
 * Screen state for one enrollment's detail; defaults mean loading, nothing yet.
 */
package app.ui.task

import app.model.EnrollmentDetail

data class EnrollmentDetailState(
    val loading: Boolean = true,
    val detail: EnrollmentDetail? = null,
    val error: String? = null,
)
