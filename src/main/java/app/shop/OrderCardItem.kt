package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PaginationFooter

internal class OrderCardItem(private val state: ShopOrdersState,
    private val onLoadMore: () -> Unit) {
    @Composable
    fun LazyItemScope.Card() {
        // The footer is hidden during a full load or refresh; otherwise it reflects paging state.
        PaginationFooter(
            hasMore = (state.hasMore),
            loading = (state.loadingMore),
            retryText = (state.pageError),
            requestKey = (state.page),
            onLoadMore = (onLoadMore),
            enabled = !state.loading && !state.refreshing,
        )
    }
}
