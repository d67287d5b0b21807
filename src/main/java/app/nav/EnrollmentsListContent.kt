/*
 * Shows the task work screen and maps its callbacks to navigation. Back pops one entry, and the
 * enrollments action navigates to a fixed route string. Opening a detail pushes the task route
 * from RouteBuilder.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.task.TaskWorkScreen

class EnrollmentsListContent(private val sdk: SdkHost, private val controller: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val taskApi = sdk.walletService
        TaskWorkScreen(
            api = taskApi,
            onBack = { popBack(controller) },
            onGoEnrollments = { navigateToEnrollments(controller) },
            onOpenDetail = { taskId -> navigateToDetail(controller, taskId) }
        )
    }

    private companion object {
        private fun popBack(controller: NavHostController) {
            // popBackStack does nothing and returns false when there is no entry to pop, and this
            // result is ignored.
            controller.popBackStack()
        }

        private fun navigateToEnrollments(controller: NavHostController) {
            // Uses a literal route with plain navigate, unlike the detail path, which goes through
            // navigateTo and RouteBuilder.
            controller.navigate("enrollments")
        }

        private fun navigateToDetail(controller: NavHostController, taskId: String) {
            controller.navigateTo(RouteBuilder.taskRoute(taskId))
        }
    }
}
