/*
 * Renders a product search screen: a search bar above a pull-to-refresh, two-column grid whose
 * rows are chosen entirely from ShopSearchState. Before a search is submitted, the grid holds only
 * a start placeholder. After a search, it shows a summary, then exactly one of loading, error,
 * empty or product cards, and a pagination footer while more pages exist. Keyword edits,
 * submissions, refresh and load-more go back up through callbacks, and the screen itself keeps
 * only the grid's scroll state.
 */
package app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.theme.AppTheme
import app.ui.components.ConfiguredText
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.SearchNavBar
import app.ui.components.errorState
import app.ui.components.offlineBanner
import app.ui.components.pageWidth

@Composable
fun ResultSummary(keyword: String, total: Int, loading: Boolean) {
    // Puts the submitted keyword in curly quotes inside a fixed label.
    val text = "“$keyword”的搜索结果"
    ConfiguredText(text, color = AppTheme.colors.textPrimary, style = AppTheme.type.body)
}

@Composable
fun ShopSearchScreen(
    state: ShopSearchState, onKeywordChange: (String) -> Unit, onSubmit: (String) -> Unit,
    onClearHistory: () -> Unit, onOpenCategory: (String) -> Unit, onOpenProduct: (String) -> Unit,
    onBack: () -> Unit, modifier: Modifier = Modifier,
    onLoadMore: () -> Unit = {},
    onRefresh: () -> Unit,
) {
    // Remembered so the scroll position survives recomposition when the state changes.
    val listState = rememberLazyGridState()
    val c = AppTheme.colors
    Column(modifier.fillMaxSize().background(Color.Transparent), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        SearchNavBar(state.keyword, "搜索商品", onKeywordChange, onSubmit, onBack)
        // weight(1f) gives the refresh area all the height left under the search bar.
        RefreshBox(state.refreshing, onRefresh, Modifier.weight(1f)) {
        // Items that span maxLineSpan fill both columns, and product cards take one column each.
        LazyVerticalGrid(columns = GridCells.Fixed(2),
            modifier = Modifier.pageWidth().fillMaxSize(),
            state = listState, contentPadding = PaddingValues(start = AppTheme.dimens.pageStart, top = AppTheme.dimens.pageTop, end = AppTheme.dimens.pageEnd, bottom = AppTheme.dimens.pageBottom),
            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.gridVerticalSpacing), horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.gridHorizontalSpacing)) {
            // Refresh errors show as a banner unless the search has no results to keep on screen
            if (state.error != null && (!state.searched || state.results.isNotEmpty())) {
                // Error after a search with results shows this banner above the cards, but error
                // after a search with no results skips it and shows the full error state below.
                item(key = "refresh-error", span = { GridItemSpan(maxLineSpan) }) {
                    offlineBanner(onRefresh = onRefresh, message = state.error)
                }
            }
            if (state.searched) {
                // Hidden while an error is present.
                if (state.error == null) item(key = "summary", span = { GridItemSpan(maxLineSpan) }) {
                    ResultSummary(state.submittedKeyword, state.total, !state.loading)
                }
                when {
                    // The branch order matters: loading wins even when old results exist, so the
                    // cards are hidden until loading ends.
                    state.loading -> item(key = "loading", span = { GridItemSpan(maxLineSpan) }, content = ShopPlaceholders.loadingPlaceholder())
                    state.error != null && state.results.isEmpty() -> item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
                        // Retry resubmits the last submitted keyword, not whatever is currently
                        // typed in the bar.
                        errorState(state.error, onRetry = { onSubmit(state.submittedKeyword) })
                    }
                    state.results.isEmpty() -> item(key = "empty", span = { GridItemSpan(maxLineSpan) }, content = ShopPlaceholders.emptyPlaceholder())
                    else -> state.results.forEachIndexed { index, product ->
                        item(key = "product-${product.id}-$index") {
                            ShopProductCard(product, { onOpenProduct(product.id) })
                        }
                    }
                }
                // The footer only appears on a settled, error-free page, and it is also disabled
                // during a refresh.
                if (!state.loading && state.error == null && state.hasMore) {
                    item(key = "more", span = { GridItemSpan(maxLineSpan) }) {
                        PaginationFooter(state.hasMore, state.loadingMore, state.moreError, state.page, onLoadMore, enabled = !state.loading && !state.refreshing)
                    }
                }
            } else item(key = "search-start", span = { GridItemSpan(maxLineSpan) }, content = ShopPlaceholders.searchStartPlaceholder())
        }
        }
    }
}
