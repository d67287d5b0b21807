/*
 * Shows the detail screen for one enrollment, taking its id from the navigation argument "id".
 * That id feeds EnrollmentViewModelFactory and also keys the ViewModel lookup in the current store
 * owner, so each id gets its own EnrollmentViewModel. The view model's state, cancel and load
 * drive EnrollmentDetailScreen. The back, after-cancel and evidence callbacks go through the
 * private helpers below, which either navigate or hand a URL to an external viewer.
 */
package app.nav

import app.ui.task.cancel
import app.ui.task.walletService
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import app.ui.components.AppMessageState
import app.ui.components.RealtimeRefresh
import app.ui.task.EnrollmentDetailScreen
import app.ui.task.EnrollmentViewModel

@Composable
fun AnimatedContentScope.ItemDetailScreen(sdk: SdkHost, controller: NavHostController, context: Context, messageState: AppMessageState, entry: NavBackStackEntry) {
    // A missing argument or missing id becomes an empty string, which then serves as both the
    // enrollment id and the ViewModel key.
    val loadData2 = entry.arguments?.getString("id").orEmpty()
    val factory = EnrollmentViewModelFactory(sdk, loadData2)
    val owner2 = LocalViewModelStoreOwner.current
    // Throws IllegalStateException when no store owner is in scope, before any ViewModel is
    // requested.
    checkNotNull(owner2) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
    val extras = if (owner2 is HasDefaultViewModelProviderFactory) {
        owner2.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    // Because the key is the id, the factory runs only when the owner holds no EnrollmentViewModel
    // under that id yet. Otherwise the stored one is reused.
    val viewModel2 = viewModel<EnrollmentViewModel>(
        viewModelStoreOwner = owner2,
        key = loadData2,
        factory = factory,
        extras = extras
    )
    RealtimeRefresh { viewModel2.load() }
    EnrollmentDetailScreen(
        taskApi = sdk.walletService,
        loadItem = viewModel2.state,
        cancelItem = viewModel2::cancel,
        retryLoad = viewModel2::load,
        onBack = { navigateMain(controller, sdk) },
        onCancelled = { itemId -> openItem(controller, itemId) },
        onEvidence = { url -> openUrl(this, messageState, context, url) }
    )
}

@Suppress("FunctionName")
class EnrollmentViewModelFactory(
    @JvmField
    val sdk: SdkHost,
    @JvmField
    val id: String
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored, so this factory only works for EnrollmentViewModel requests. Any
     * other type fails the unchecked cast once the caller uses the result.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return EnrollmentViewModel(sdk, id) as T
    }
}

private fun openUrl(scope: AnimatedContentScope, messageState: AppMessageState, context: Context, url: String) {
    // runCatching absorbs a failed startActivity, such as when no installed app can handle the
    // parsed URI, and shows a message instead of crashing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
        .onFailure {
            messageState.show("\u6253\u4e0d\u5f00\u4efb\u52a1\u9875\u9762\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
        }
}

private fun navigateMain(controller: NavHostController, sdk: SdkHost) {
    // The current cache expiry flag and logout message are read at click time and passed along.
    navigateBackDefault(
        controller = controller,
        isExpired = sdk.cacheFetcher.isExpired(),
        logoutMessage = sdk.cacheStore.logoutMessage()
    )
}

private fun openItem(controller: NavHostController, enrollmentId: String) {
    navigateRoute(controller, RouteBuilder.taskRoute(enrollmentId))
}
