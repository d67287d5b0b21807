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
import search.SearchScreen

/**
 * Destination content for the search screen. invoke only forwards to Content, so this object can
 * be passed where a composable destination lambda is expected.
 */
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
        // The factory is used only when no SearchViewModel is stored yet for the current owner.
        // Later compositions get the stored instance.
        val vm: SearchViewModel = viewModel(factory = SearchViewModelFactory(sdk))
        val state = vm.state
        // Each remembered callback is keyed on vm, so SearchScreen gets the same instances across
        // recompositions and new ones only when vm changes.
        SearchScreen(
            state = state,
            onRefresh = remember(vm) { SearchRefreshRef(vm) },
            onKeywordChange = remember(vm) { SearchKeywordChangeRef(vm) },
            onSelectCategory = remember(vm) { SearchSelectCategoryRef(vm) },
            onUseHistory = remember(vm) { SearchSubmitHistoryRef(vm) },
            onClearHistory = remember(vm) { SearchClearHistoryRef(vm) },
            onOpenArticle = ::navigateById,
            onBack = {
                controller.navigateBackDefault(sdk.styleCache.style, sdk.sessionState.featureSet)
            },
            onLoadMore = remember(vm) { SearchLoadMoreRef(vm) },
        )
    }

    private fun navigateById(id: String) {
        controller.navigateToRoute(RouteBuilder.articleRoute(id))
    }
}
