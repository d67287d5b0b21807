/*
 * Immutable snapshot of a paged, filterable enrollment list, with loading, refresh, load-more and
 * cancel-confirmation flags.
 */
package app.ui.task

import app.model.EnrollmentDetail

data class EnrollmentsState(
    val filterKeys: Set<String> = emptySet(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val items: List<EnrollmentDetail> = emptyList(),
    val filterIndex: Int = 0,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val error: String? = null,
    val message: String? = null,
    val confirmCancelId: String? = null,
    val cancelling: Boolean = false
) {
    /**
     * Recomputed on each read as the first item whose id equals confirmCancelId, or null when no
     * cancel is pending or that id is not in items.
     */
    val cancelItem: EnrollmentDetail?
        get() = items.firstOrNull { it.id == confirmCancelId }

}
