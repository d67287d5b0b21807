/*
 * Renders the wallet screen from a ListViewModel and a FilterViewModel, reloading both on each
 * resume and through RealtimeRefresh. The screen's callbacks go either to those models or to
 * navigation. Navigation covers the walletTx, reading and shop routes, and back with a "mine"
 * fallback.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.wallet.FilterViewModel
import app.ui.wallet.ListViewModel
import app.ui.wallet.WalletScreen
import app.ui.components.RealtimeRefresh

internal class WalletDestination(private val controller: NavHostController, private val c: SdkHost, private val set: Set<String>) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val u: ListViewModel = viewModel(factory = ListViewModelFactory(c))
        val s: FilterViewModel = viewModel(factory = FilterViewModelFactory(c))
        // Runs each time the lifecycle reaches resumed, including the first time, so both models
        // reload whenever the screen becomes active.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { u.reload(); s.refresh() }
        RealtimeRefresh { u.reload(); s.refresh() }
        // onRefresh reloads only the list through load, while onBootstrap refreshes both models.
        WalletScreen(
            state = u.state,
            filterState = s.state,
            onBack = { controller.navigateToAccount(userId = c.user.id, sessionId = c.session.id) },
            onRefresh = u::load,
            onViewMore = { controller.navigate("walletTx") },
            onSelectFilter = s::selectFilter,
            onLoadMore = s::loadMore,
            onRefreshFilter = { s.reloadFilter(s.state.filterIndex) },
            onLogVisits = { navigateToRoute(set, controller, "reading") },
            onBootstrap = { u.refresh(); s.refresh() },
            onGoShop = { navigateToRoute(set, controller, "shop") },
        )
    }

}

/** The wallet's back: pop, or the "mine" tab when the wallet is the first screen left. */
private fun NavHostController.navigateToAccount(userId: String?, sessionId: String?) {
    // popBackStack returns false when nothing could be popped, and only then does this navigate to
    // mine.
    if (!popBackStack()) navigate("mine")
}

/**
 * Gives AdSession a nullable id read from currentUserId() on every access.
 */
private val app.invite2.AdSession.id: String? get() = currentUserId()
