/*
 * Renders a navigation destination that shows EnrollmentsScreen, backed by a RewardViewModel and
 * navigation actions. content gets the view model from the current LocalViewModelStoreOwner,
 * building it from sdkHost when needed. It then hooks a silent refresh to RealtimeRefresh and
 * hands EnrollmentsScreen the view model's state plus its callbacks. Data actions go to the view
 * model. Navigation actions go through the companion helpers or straight to navController, and
 * tabRoutes reaches only the tasks-tab helper.
 */
package app.nav

import app.ui.task.cancel
import app.ui.task.consumeMessage
import app.ui.task.dismissCancelConfirm
import app.ui.task.refresh
import app.ui.task.requestCancel
import app.ui.task.selectFilter
import app.ui.task.walletService
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.components.RealtimeRefresh
import app.ui.task.EnrollmentsScreen
import app.ui.task.RewardViewModel

internal class NavGraphContent(
    private val sdkHost: SdkHost,
    private val navController: NavHostController,
    private val tabRoutes: Set<String>,
) {
    @Composable
    fun content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Fails with IllegalStateException and this message when no ViewModelStoreOwner is in the
        // composition, because the view model needs a store to live in.
        val savedStateRegistryOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // Passes the owner's default creation extras when it offers them, and empty extras
        // otherwise.
        val creationExtras =
            if (savedStateRegistryOwner is HasDefaultViewModelProviderFactory) {
                savedStateRegistryOwner.defaultViewModelCreationExtras
            } else {
                CreationExtras.Empty
            }
        // The instance is kept in the owner's store, so the factory runs only when no
        // RewardViewModel is stored there yet, and recompositions reuse the same instance.
        val viewModel =
            viewModel<RewardViewModel>(
                viewModelStoreOwner = savedStateRegistryOwner,
                factory = object : ViewModelProvider.Factory {
                    override fun <T : ViewModel> create(
                        modelClass: Class<T>,
                        extras: CreationExtras,
                    ): T {
                        return RewardViewModel(sdkHost) as T
                    }
                },
                extras = creationExtras,
            )
        // RealtimeRefresh decides when this runs; it calls refreshSilently, while the refresh
        // wired to onRefresh below is a separate path.
        RealtimeRefresh { viewModel.refreshSilently() }
        EnrollmentsScreen(
            uiState = viewModel.state,
            onLoadData = { navigateWithArgs(navController, sdkHost) },
            onRefresh = { viewModel.refresh() },
            onLoadMore = { viewModel.loadMore() },
            onSelectFilter = { filter -> viewModel.selectFilter(filter) },
            onRequestCancel = { viewModel.requestCancel(it) },
            onDismissCancelConfirm = { viewModel.dismissCancelConfirm() },
            onCancel = { viewModel.cancel(it) },
            onNavigateToTasks = { navigateToTasks(tabRoutes, navController) },
            onNavigateToFeedback = { navigateToFeedbackNew(navController) },
            onConsumeMessage = { viewModel.consumeMessage() },
            walletService = sdkHost.walletService,
            onNavigate = { navController.navigateToRoute(RouteBuilder.enrollmentRoute(it)) },
        )
    }

    companion object {
        fun navigateWithArgs(
            navController: NavHostController,
            sdkHost: SdkHost
        ) {
            // Goes back using the cached style and the session's feature set, both read at the
            // moment of the call rather than when the screen was built.
            navController.navigateBackDefault(sdkHost.styleCache.style, sdkHost.sessionState.featureSet)
        }

        fun navigateToTasks(
            tabRoutes: Set<String>,
            navController: NavHostController
        ) {
            navigateTabHelper(tabRoutes, navController, "tasks")
        }

        private fun navigateToFeedbackNew(navController: NavHostController) {
            // restoreState brings back any state saved earlier for the feedbackNew route instead
            // of starting it fresh.
            navController.navigate("feedbackNew") {
                restoreState = true
            }
        }
    }
}
