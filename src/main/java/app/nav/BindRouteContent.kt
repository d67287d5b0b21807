/*
 * Renders the task-detail route for a back-stack entry: it builds a TaskViewModel keyed by the
 * entry's "id" argument and hands each screen callback either to that view model or to a
 * navigation helper in the companion. Keeping navigation in the companion lets the system back
 * handler and the screen's onBack make the same call. Two helpers close the enrolled sheet on the
 * view model before navigating. The private factory gives each TaskViewModel it creates the shared
 * sdkHost and the task id.
 */
package app.nav

import app.ui.task.dismissBindWall
import app.ui.task.enrollTogether
import app.ui.task.loadEnrollment
import app.ui.task.onReturnFromBind
import app.ui.task.walletService
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.components.RealtimeRefresh
import app.ui.task.TaskDetailScreen
import app.ui.task.TaskViewModel

class BindRouteContent(
    private val controller: NavHostController,
    private val sdkHost: SdkHost,
) {
    companion object {
        fun navigateToTasks(controller: NavHostController, sdkHost: SdkHost) {
            // Both system back and the screen's onBack land here, passing the current states of
            // the cache fetcher and the cache store along with the "tasks" route.
            navigateBackOrFallback(controller, "tasks", sdkHost.cacheFetcher.currentState(), sdkHost.cacheStore.currentState())
        }

        fun navigateToWechatLogin(controller: NavHostController) {
            controller.navigate("wechatLogin")
        }

        fun navigateToEnrollments(taskViewModel: TaskViewModel, controller: NavHostController) {
            taskViewModel.dismissEnrolledSheet()
            controller.navigate("enrollments")
        }

        fun navigateToTaskWork(controller: NavHostController, taskId: String) {
            navigateToRoute(controller, RouteBuilder.enrollmentRoute(taskId))
        }

        fun openTaskWork(taskViewModel: TaskViewModel, controller: NavHostController) {
            taskViewModel.dismissEnrolledSheet()
            controller.navigate("task-work")
        }
    }

    @Composable
    fun renderContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or a missing id yields an empty string, which is still used
        // as the view model key and as the factory argument.
        val taskId = entry.arguments?.getString("id") ?: ""
        // Keying by taskId gives each id its own TaskViewModel in the current store owner; without
        // a key, one instance of the class would be reused whatever the id.
        val viewModel: TaskViewModel = viewModel(
            factory = BindViewModelFactory(sdkHost, taskId),
            key = taskId,
        )
        RealtimeRefresh { viewModel.loadTask() }
        BackHandler {
            navigateToTasks(controller, sdkHost)
        }

        TaskDetailScreen.taskDetailScreen(
            state = viewModel.uiState,
            onBack = { navigateToTasks(controller, sdkHost) },
            onClaim = { viewModel.loadEnrollment() },
            onEnroll = { viewModel.enrollTogether(it) },
            onWechatLogin = { navigateToWechatLogin(controller) },
            onGoEnrollments = { navigateToEnrollments(viewModel, controller) },
            onDismissError = { viewModel.consumeMessage() },
            onDismissBanner = { viewModel.dismissBindWall() },
            onRetry = { viewModel.onReturnFromBind() },
            onDismissSheet = { viewModel.dismissEnrolledSheet() },
            walletService = sdkHost.walletService,
            onSelectIssue = { viewModel.selectIssue(it) },
            onTapIssue = { navigateToTaskWork(controller, it) },
            onGoTaskWork = { openTaskWork(viewModel, controller) },
        )
    }

    private class BindViewModelFactory(
        private val sdkHost: SdkHost,
        private val taskId: String,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and extras, so any requested class gets a TaskViewModel, which is why
         * the cast is unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            @Suppress("UNCHECKED_CAST")
            return TaskViewModel(sdkHost, taskId) as T
        }
    }
}
