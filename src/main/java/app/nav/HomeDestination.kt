/*
 * Draws the home tab as a TabScaffold with Tab.Home marked current and HomeEntry as its body. Tab
 * switches and clicks on SDK feed items both go through navController with the tabRoutes set. One
 * FeedViewModel, obtained through AppNavViewModelFactory, is passed to HomeEntry.
 */
package app.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.quavifen.QuaviFenController
import app.ui.components.AppMessageState
import app.ui.components.Tab
import app.ui.components.TabScaffold
import app.ui.discover.FeedViewModel

internal class HomeDestination(
    private val navController: NavHostController,
    private val tabRoutes: Set<String>,
    private val sdk: SdkHost,
    private val quaviFen: QuaviFenController,
    private val context: Context,
    private val message: AppMessageState,
) {
    @Composable
    fun renderScreen(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory runs only on the first request in the current ViewModelStoreOwner, so
        // recompositions get the same instance.
        val feedVm: FeedViewModel = viewModel(factory = AppNavViewModelFactory(sdk))
        TabScaffold(
            current = Tab.Home,
            onTabSelected = { tab -> navigateMountedTab(navController, tabRoutes, tabRoute(tab)) },
            onSdkFeedClick = { item -> navigateToEvent(navController, item, tabRoutes) },
            content = {
                HomeEntry(
                    viewModel = feedVm,
                    quaviFen = quaviFen,
                    navController = navController,
                    tabRoutes = tabRoutes,
                    scope = scope,
                    context = context,
                    message = message,
                )
            },
        )
    }
}
