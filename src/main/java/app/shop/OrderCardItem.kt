/*
 * Draws the orders list's pagination footer, passing the paging fields of ShopOrdersState and the
 * load-more callback through unchanged.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PaginationFooter

class OrderCardItem(private val state: ShopOrdersState,
    private val onLoadMore: () -> Unit) {
    @Composable
    fun LazyItemScope.Card() {
        // visible is false whenever state.loading or state.refreshing is set, so the footer is
        // withheld during a first load or a refresh.
        PaginationFooter(
            hasMore = (state.hasMore),
            loadingMore = (state.loadingMore),
            pageError = (state.pageError),
            page = (state.page),
            onLoadMore = (onLoadMore),
            visible = !state.loading && !state.refreshing,
        )
    }
}
