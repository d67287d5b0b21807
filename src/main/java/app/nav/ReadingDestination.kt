/*
 * Renders the reading tab inside the shared tab scaffold and connects each screen action either to
 * navigation or to a ReaderViewModel. The composable builds one back action from the brand style
 * and feature set held by the SDK host. That action is registered with the system back handler and
 * handed to the screen only when the reading tab is not among the mounted tabs. The view model is
 * keyed by the current brand-style node's path, so a different node gets its own instance. It
 * reads the theme through a lambda over updated state rather than through a captured value.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.locals.LocalBrandStyle
import app.reader.ReaderViewModel
import app.reader.ReadingScreen
import app.ui.components.Tab
import app.ui.components.TabScaffold

/**
 * 阅读标签页：分类列表放在共用的标签框架里。阅读不在底部标签里时作为普通页面打开，带返回。
 */
internal class ReadingDestination(
    private val controller: NavHostController,
    private val sdk: SdkHost,
    private val tabs: Set<Tab>,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val back = { controller.navigateBackDefault(sdk.styleCache.style, sdk.sessionState.featureSet) }
        // While Reading is one of the mounted tabs this handler is off, so the screen acts as a
        // tab root with no back step of its own.
        BackHandler(enabled = !tabs.contains(Tab.Reading), onBack = back)
        // The view model reads the theme lazily, so it always sees the latest one.
        val theme by rememberUpdatedState(LocalBrandStyle.current)
        // A null path falls back to the library's default key, so every visit without a current
        // node shares one ReaderViewModel in this back stack entry's store.
        val viewModel: ReaderViewModel = viewModel(
            key = LocalBrandStyle.current.findCurrentNode()?.path,
            factory = object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds a ReaderViewModel; the cast
                // holds only because viewModel() asks for that type here.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                    ReaderViewModel(sdk) { theme } as T
            },
        )
        // Tab taps go through navigateMountedTab with the tab set, and event items go through
        // navigateToEvent, so both paths know which tabs are mounted.
        TabScaffold(
            Tab.Reading,
            { tab -> controller.navigateMountedTab(tabs, tab.route) },
            { item -> controller.navigateToEvent(item, tabs) },
        ) {
            // Refresh calls suspendReading and retry calls refreshAll, so the two entry points
            // reach different view model methods.
            ReadingScreen(
                state = viewModel.state,
                onRefresh = viewModel::suspendReading,
                onLoadMore = viewModel::loadMore,
                onSelectCategory = viewModel::selectCategory,
                onOpenArticle = { id -> controller.navigateToRoute(RouteBuilder.articleRoute(id)) },
                onOpenWallet = { controller.navigate("wallet") },
                onOpenSearch = { controller.navigate("search") },
                onOpenHouseAd = { route -> controller.navigateMountedTab(tabs, route) },
                onBack = if (tabs.contains(Tab.Reading)) null else back,
                onConsumeMessage = viewModel::consumeMessage,
                onRetry = viewModel::refreshAll,
            )
        }
    }
}
