/*
 * Draws the search page from a SearchState snapshot and passes every user action back through the
 * caller's callbacks, so it holds no state of its own. A search bar sits on top, and a
 * pull-to-refresh list fills the rest of the height. While no keyword has been submitted, the list
 * shows only a prompt. Once one has, it shows a heading, then a loading, error, empty or results
 * body. A paging footer or an end-of-list line follows only when results are shown.
 */
package search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.ui.components.ArticleCard
import app.ui.components.ConfiguredText
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.SearchNavBar
import app.ui.components.errorState
import app.ui.components.pageWidth
import app.ui.components.toIdValue

/**
 * onLoadMore defaults to a no-op, so a caller that leaves it out gets a footer whose load-more
 * action does nothing.
 */
@Composable
fun SearchScreen(
    state: SearchState,
    onRefresh: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSelectCategory: (String) -> Unit,
    onUseHistory: (String) -> Unit,
    onClearHistory: () -> Unit,
    onOpenArticle: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onLoadMore: () -> Unit = {},
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
    ) {
        // Submitting from the bar goes through onUseHistory, the same path as picking a history
        // entry, while typing only reports the live text through onKeywordChange.
        SearchNavBar(
            keyword = state.keyword,
            hint = "搜索阅读内容",
            onKeywordChange = onKeywordChange,
            onSubmit = onUseHistory,
            onBack = onBack,
        )
        // weight(1f) gives the refresh area all height left below the bar, so the list scrolls
        // inside it and the bar stays fixed.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            LazyColumn(
                modifier = Modifier.pageWidth(),
                contentPadding = PaddingValues(
                    start = AppTheme.dimens.pageStart,
                    end = AppTheme.dimens.pageEnd,
                    top = AppTheme.dimens.pageVertical,
                    bottom = AppTheme.dimens.pageVertical,
                ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing),
            ) {
                // This checks submittedKeyword rather than keyword, so editing the text without
                // submitting leaves the current results on screen.
                if (state.submittedKeyword.isBlank()) {
                    item {
                        ConfiguredText(
                            text = "输入关键词开始搜索。",
                            color = colors.secondaryText,
                            style = AppTheme.type.body,
                        )
                    }
                } else {
                    item {
                        ConfiguredText(
                            text = "“${state.submittedKeyword}”的搜索结果",
                            modifier = Modifier.padding(bottom = 12.dp),
                            color = colors.secondaryText,
                            style = AppTheme.type.body,
                        )
                    }
                    when {
                        // The branch order sets priority: loading hides any error, and an error
                        // hides any results, so loading=true with a non-null error still shows
                        // only the loading state.
                        state.loading -> item { loadingState() }
                        // Retry calls onRefresh, so it reruns the whole search instead of only the
                        // failed page.
                        state.error != null -> item { errorState(state.error, onRetry = onRefresh) }
                        state.results.isEmpty() -> item {
                            emptyState(
                                title = "暂无相关内容",
                                message = "试试添加 #标签 搜索或换个关键词。",
                            )
                        }

                        else -> itemsIndexed(
                            state.results,
                            // the key combines the entry id with its position in the list
                            key = { index, entry -> entry.id.toIdValue(index) },
                        ) { _, entry ->
                            ArticleCard(entry, onClick = { onOpenArticle(entry.id) })
                        }
                    }
                    // This repeats the conditions of the results branch, so the footer appears
                    // only under rendered cards and never under the loading, error or empty
                    // states.
                    if (!state.loading && state.error == null && state.results.isNotEmpty()) {
                        if (state.hasMore) {
                            item {
                                // loading is already false inside this block, so visible here
                                // turns off only while a refresh is running.
                                PaginationFooter(
                                    hasMore = state.hasMore,
                                    loadingMore = state.loadingMore,
                                    moreError = state.moreError,
                                    page = state.page,
                                    onLoadMore = onLoadMore,
                                    visible = !state.loading && !state.refreshing,
                                )
                            }
                        } else {
                            // This end-of-list line replaces the paging footer once hasMore is
                            // false.
                            item {
                                ConfiguredText(
                                    text = "已经到底了",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 12.dp),
                                    color = colors.secondaryText,
                                    textAlign = TextAlign.Center,
                                    style = AppTheme.type.body,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
