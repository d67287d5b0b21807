/*
 * Shows the load-more footer for the enrollments list, and allows automatic loading only while
 * neither an initial load nor a refresh is running.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PaginationFooter

@Composable
internal fun LazyItemScope.RenderBatchCard(state: EnrollmentsUiState, onLoadMore: () -> Unit) {
    PaginationFooter(
        hasMore = state.hasMore,
        loadingMore = state.loadingMore,
        error = state.moreError,
        processedCount = state.page,
        onLoadMore = onLoadMore,
        autoLoad = !state.loading && !state.refreshing,
    )
}
