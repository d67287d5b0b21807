/*
 * Shows the messages feed, backed by a FeedViewModel built with the SDK through
 * TaskListViewModelFactory. The model's state drives MessagesScreen. The refresh, paging, filter
 * and error-dismiss callbacks call the model's methods directly. Loads start from two places: each
 * ON_RESUME, skipped while a load is running, and each RealtimeRefresh callback.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.feed.FeedViewModel
import app.feed.MessagesScreen
import app.ui.components.RealtimeRefresh

class ViewModelScreenContent(private val controller: NavHostController, private val sdk: SdkHost) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val vm: FeedViewModel = viewModel(factory = TaskListViewModelFactory(sdk))
        // The lifecycle here belongs to the destination, so this also fires on the first resume
        // after the entry is shown.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refreshIfEmpty(vm) }
        RealtimeRefresh { refresh(vm) }
        MessagesScreen(
            state = vm.state,
            onOpen = { taskId -> navigateToRoute(controller, taskId) },
            onStart = { navigateToStart(controller, sdk) },
            onRefresh = vm::forceRefresh,
            onLoadMore = vm::loadMore,
            onFilterChange = vm::setFilter,
            onDismissError = vm::dismissError
        )
    }

    private companion object {
        private fun navigateToRoute(controller: NavHostController, taskId: String) {
            controller.navigateTo(RouteBuilder.messageRoute(taskId))
        }

        private fun navigateToStart(controller: NavHostController, sdk: SdkHost) {
            // Reads the cache values only when start is tapped.
            controller.navigateBackDefault(sdk.cacheFetcher.latest(), sdk.cacheStore.stored())
        }

        // Loads again on resume unless a load is already running.
        private fun refreshIfEmpty(vm: FeedViewModel) { if (!vm.state.loading) vm.loadInitial() }
        /**
         * Unlike the resume path, this calls loadInitial even while state.loading is true.
         */
        private fun refresh(vm: FeedViewModel) { vm.loadInitial() }
    }
}
