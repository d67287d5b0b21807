/*
 * Hosts the feedback ticket conversation. It builds a FeedbackDetailViewModel for the route's id
 * and refreshes it on realtime pushes. It also wires send, upload, retry and back to the view
 * model and the nav controller.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.feedback.FeedbackDetailScreen
import app.feedback.FeedbackDetailViewModel
import app.ui.components.RealtimeRefresh

/**
 * 工单会话页，按路由参数 "id" 打开。
 */
internal class FeedbackDetailDestination(
    private val controller: NavHostController,
    private val sdk: SdkHost,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing "id" argument becomes the empty string.
        val id = entry.arguments?.getString("id").orEmpty()
        // The context is read during composition and used later, when the upload callback runs.
        val context = LocalContext.current
        // There is no key, so each back-stack entry holds one FeedbackDetailViewModel, built with
        // the id seen when it was first created.
        val vm: FeedbackDetailViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds FeedbackDetailViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                    FeedbackDetailViewModel(sdk, id) as T
            },
        )
        // The ticket reloads when the realtime push says the service side replied.
        RealtimeRefresh { vm.refresh() }
        // When uploadImage returns null, checkNotNull throws IllegalStateException with the given
        // text, so the screen sees the failure as that exception. onBack falls back to the
        // "feedback" route when nothing lies below.
        FeedbackDetailScreen(
            state = vm.uiState,
            onSend = vm::sendFeedback,
            onUploadShot = { uri -> checkNotNull(vm.uploadImage(context, uri)) { "截图上传失败，请稍后重试" } },
            onConsumeSendError = vm::clearError,
            onRetry = vm::loadInitial,
            onBack = { controller.navigateBackOrFallback("feedback", sdk.styleCache.style, sdk.sessionState.featureSet) },
            // Stays on the conversation after a reply; the screen clears the draft itself.
            onSubmitted = {},
        )
    }
}
