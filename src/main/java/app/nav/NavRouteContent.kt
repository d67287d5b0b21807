/*
 * Shows the feedback ticket list for a navigation entry, driven by a view model built from the SDK
 * host. The list is reloaded on each resume and whenever RealtimeRefresh calls back. List actions
 * either go to the view model or navigate through the controller.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.components.RealtimeRefresh
import app.bootstrap.SdkHost
import app.feedback.FeedbackListContent
import app.feedback.TicketListViewModel

class NavRouteContent(
  private val controller: NavHostController,
  private val sdk: SdkHost,
) {
  @Composable
  fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // viewModel() returns the same instance for this store owner across recompositions, so the
    // factory is used only when it is first created.
    val vm =
      viewModel<TicketListViewModel>(
        factory = FeedViewModelFactory(sdk),
      )
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
      // Skipping while loading keeps a resume that happens mid-load from starting a second
      // request.
      if (!vm.state.loading) vm.retry()
    }
    RealtimeRefresh { vm.retry() }
    val state = vm.state
    FeedbackListContent(
      state = state,
      onRefresh = { vm.retry() },
      onSelectFilter = vm::selectFilter,
      onLoadMore = vm::loadMore,
      onNewFeedback = { controller.navigate("feedbackNew") { restoreState = true } },
      onOpenTicket = { controller.navigateBack(path = feedbackRoute(it)) },
      onConsumeMessage = vm::consumeMessage,
      onOpenSettings = {
        controller.navigateBackDefault(sdk.styleCache.style, sdk.sessionState.featureSet)
      },
    )
  }
}

private fun NavHostController.navigateBack(path: String) = navigateToRoute(path)
private fun feedbackRoute(id: String) = RouteBuilder.feedbackRoute(id)
