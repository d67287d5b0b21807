/*
 * Shows the shop list's pagination footer from the current shop state, and the footer's retry
 * calls onLoadMore.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PaginationFooter

class ProductItemContent(
    private val state: ShopState,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // firstLoadComplete is true only when the first load and any refresh have finished without
        // an error.
        PaginationFooter(
            hasMore = state.hasMore,
            loading = state.loadingMore,
            error = state.moreError,
            pageSize = state.page,
            onRetry = onLoadMore,
            firstLoadComplete = !state.loading && !state.refreshing && state.error == null,
        )
    }
}
