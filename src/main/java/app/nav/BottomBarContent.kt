/*
 * Shows the task search screen for a destination and passes the SDK's walletService as its api. It
 * turns the screen's three callbacks into navigation calls on the shared controller. Opening a
 * task and opening a provider both receive the same id but push different routes built by
 * RouteBuilder.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.task.TaskSearchScreen

class BottomBarContent(private val sdk: SdkHost, private val controller: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val taskApi = sdk.walletService
        TaskSearchScreen(
            api = taskApi,
            onBack = { navigateToStartFromGraph(controller, sdk) },
            onOpenTask = { taskId -> navigateToPost(controller, taskId) },
            onOpenProvider = { taskId -> navigateToAlternate(controller, taskId) }
        )
    }

    private companion object {
        private fun navigateToStartFromGraph(controller: NavHostController, sdk: SdkHost) {
            // The lambda calls this only when back is pressed, so the cache values are read at
            // that moment rather than at composition.
            controller.navigateBackDefault(sdk.cacheFetcher.latest(), sdk.cacheStore.stored())
        }

        private fun navigateToPost(controller: NavHostController, taskId: String) {
            controller.navigateTo(RouteBuilder.taskRoute(taskId))
        }

        private fun navigateToAlternate(controller: NavHostController, taskId: String) {
            controller.navigateTo(RouteBuilder.enrollmentRoute(taskId))
        }
    }
}
