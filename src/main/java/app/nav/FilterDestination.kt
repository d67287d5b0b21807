/*
 * Renders the wallet transaction list for one navigation entry, taking its data from a
 * FilterViewModel built from the SdkHost. The screen's callbacks go either to that model or to
 * navigation. Back is handled by popping the stack, with the "mine" route as a fallback.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.wallet.FilterViewModel
import app.ui.wallet.WalletTxScreen

internal class FilterDestination(private val set: Set<String>, private val controller: NavHostController, private val c: SdkHost) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel calls the factory only when the current ViewModelStoreOwner holds no
        // FilterViewModel yet, so recompositions reuse one instance and its state.
        val s: FilterViewModel = viewModel(factory = FilterViewModelFactory(c))
        // onRefreshFilter reads filterIndex when the callback fires, so it reloads whichever
        // filter is selected at that moment; onViewMore leaves this screen like a back press.
        WalletTxScreen(
            state = s.state,
            onOpenFiles = { navigateToRoute(set, controller, "reading") },
            onSelectFilter = s::selectFilter,
            onLoadMore = s::loadMore,
            onViewMore = { controller.navigateToAccount(userId = c.user.id, sessionId = c.session.id) },
            onRefreshFilter = { s.reloadFilter(s.state.filterIndex) },
            onRefresh = s::refresh,
        )
    }

    /**
     * Ignores modelClass and extras and always builds a FilterViewModel from the SdkHost.
     */
    private class FilterViewModelFactory(private val c: SdkHost) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = FilterViewModel(c) as T
    }
}

/** The ledger's back: pop, or the "mine" tab when the ledger is the first screen left. */
private fun NavHostController.navigateToAccount(userId: String?, sessionId: String?) {
    if (!popBackStack()) navigate("mine")
}

/**
 * Gives AdSession a nullable id taken from currentUserId() on every read.
 */
private val app.invite2.AdSession.id: String? get() = currentUserId()
