package search

import androidx.compose.runtime.Composable

/** The reading search page under the name and parameters the nav layer calls it by. */
@Composable
fun searchContent(
    state: SearchState,
    onRefresh: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSelectCategory: (String?) -> Unit,
    onSubmitHistory: (String) -> Unit,
    onClearHistory: () -> Unit,
    onNavigateToArticle: (String) -> Unit,
    onNavigateHome: () -> Unit,
    onLoadMore: () -> Unit,
) = SearchScreen(
    state = state,
    onRefresh = onRefresh,
    onKeywordChange = onKeywordChange,
    onSelectCategory = onSelectCategory,
    onUseHistory = onSubmitHistory,
    onClearHistory = onClearHistory,
    onOpenArticle = onNavigateToArticle,
    onBack = onNavigateHome,
    onLoadMore = onLoadMore,
)
