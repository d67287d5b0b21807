/*
 * Shows the search content for one navigation destination. It gets a SearchViewModel from the view
 * model owner and passes its state to searchContent, together with one callback object for each
 * action. The callbacks are remembered per view model. Opening an article builds a route from its
 * id and navigates to it. Going home uses the default back navigation with values read from the
 * SDK.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.nav.RouteBuilder
import search.SearchViewModel
import search.searchContent

internal class ScreenRoute(
    private val controller: NavHostController,
    private val sdk: SdkHost,
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) =
        Content(animatedContentScope, entry)

    @Composable
    private fun Content(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The factory only runs when the owner has no SearchViewModel yet; later recompositions
        // get back the same instance.
        val vm: SearchViewModel = viewModel(factory = SearchViewModelFactory(sdk))
        val state = vm.state
        // remember(vm) keeps each callback object the same across recompositions and makes new
        // ones only when vm changes, so searchContent always gets the same callback instances for
        // a given vm.
        searchContent(
            state = state,
            onRefresh = remember(vm) { SearchRefreshRef(vm) },
            onKeywordChange = remember(vm) { SearchKeywordChangeRef(vm) },
            onSelectCategory = remember(vm) { SearchSelectCategoryRef(vm) },
            onSubmitHistory = remember(vm) { SearchSubmitHistoryRef(vm) },
            onClearHistory = remember(vm) { SearchClearHistoryRef(vm) },
            onNavigateToArticle = ::navigateById,
            onNavigateHome = {
                controller.navigateBackDefault(sdk.cacheFetcher.style, sdk.cacheStore.featureSet)
            },
            onLoadMore = remember(vm) { SearchLoadMoreRef(vm) },
        )
    }

    /**
     * Turns an article id into a route with RouteBuilder.articleRoute and pushes that route onto
     * the controller.
     */
    private fun navigateById(id: String) {
        controller.navigateTo(RouteBuilder.articleRoute(id))
    }
}
