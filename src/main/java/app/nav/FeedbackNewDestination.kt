/*
 * Shows the new-feedback form: a FeedbackViewModel built from SdkHost supplies the state for
 * feedbackNewScreenContent, and each UI callback goes either to a view-model method or to
 * navController. Picking and retrying screenshots also pass the held Context. A detail id opens
 * the feedback route, and going back reads values through the private SdkHost extensions at the
 * end of the file.
 */
package app.nav

import app.invite2.SessionState
import app.invite2.StyleCache
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.feedback.FeedbackViewModel
import app.feedback.feedbackNewScreenContent

internal class FeedbackNewDestination(
    private val context: Context,
    private val navController: NavHostController,
    private val sdk: SdkHost,
) {
    @Composable
    fun renderScreen(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val feedbackVm: FeedbackViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                // modelClass is not consulted, so this always builds FeedbackViewModel(sdk);
                // viewModel only calls it when the current ViewModelStoreOwner holds no instance
                // yet.
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    @Suppress("UNCHECKED_CAST")
                    return FeedbackViewModel(sdk) as T
                }
            }
        )
        feedbackNewScreenContent(
            state = feedbackVm.value,
            onCategoryChange = feedbackVm::selectCategory,
            onContentChange = feedbackVm::onContentChange,
            onPickShot = { uri -> feedbackVm.addShot(context, uri) },
            onRemoveShot = feedbackVm::removeImage,
            onSubmit = feedbackVm::submit,
            onLoadCategories = feedbackVm::loadCategories,
            onClearError = feedbackVm::consumeMessage,
            onNavigateDetail = { id ->
                navController.navigateWithId(RouteBuilder.feedbackRoute(id)) {
                    // Inclusive popping also removes the feedbackNew entry, so going back from the
                    // detail does not return to the form.
                    popUpTo("feedbackNew") { inclusive = true }
                }
            },
            onBack = { navController.navigateBackDefault(sdk.cacheFetcher.fetch(), sdk.cacheStore.read()) },
            onRetryShot = { id -> feedbackVm.retryShot(context, id) },
        )
    }
}

// The cache names this route was written against: the brand style and the feature flags on SdkHost.
private val SdkHost.cacheStore get() = sessionState
/**
 * These are private to the file and used only by onBack above.
 */
private val SdkHost.cacheFetcher get() = styleCache
private fun StyleCache.fetch() = style
private fun SessionState.read() = featureSet
