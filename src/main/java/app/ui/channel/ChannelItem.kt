/*
 * Renders the list's pagination footer from ChannelState, using onLoadMore as the retry action.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PaginationFooter

class ChannelItem(
    private val state: ChannelState,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderItem() {
        // The footer is hidden whenever state.isBusy is true or state.error is non-null.
        PaginationFooter(
            hasMore = state.hasMore,
            loading = state.isBusy && !state.isRefreshing,
            error = state.moreError,
            itemCount = state.itemCount,
            onRetry = onLoadMore,
            visible = !state.isBusy && state.error == null,
        )
    }

}
