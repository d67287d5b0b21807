/*
 * Shows the identity screen backed by a Session view model that is scoped to the current
 * ViewModelStoreOwner and built from the SdkHost. Each composition gets the Session through the
 * view-model store and refreshes it on every resume. It then wires the screen's back and WeChat
 * login callbacks to navigation.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import ui.identity.IdentityScreen
import ui.identity.Session

class WechatLoginScreen(
    val controller: NavHostController,
    val sdkHost: SdkHost
) {

    @Composable
    fun ShowContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A new factory is made on each recomposition, but viewModel() only uses it when the
        // owner's store holds no Session yet, so the existing Session is kept.
        val factory = WechatLoginScreen.WechatLoginViewModelFactory(sdkHost = sdkHost)
        val owner = LocalViewModelStoreOwner.current
        // Throws IllegalStateException when composed without a store owner in scope.
        check(owner != null) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
        // Owners with a default factory supply their own creation extras; otherwise an empty set
        // is passed.
        val creationExtras: CreationExtras = if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
        val session = viewModel<Session>(
            viewModelStoreOwner = owner,
            key = null,
            factory = factory,
            extras = creationExtras,
        )
        // Runs on every ON_RESUME of the current lifecycle, the first one included, so the Session
        // is refreshed each time the screen returns to the foreground.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            WechatLoginScreen.refreshOnResume(session)
        }
        IdentityScreen(
            vm = session,
            onBack = { WechatLoginScreen.navigateToRoute(controller, sdkHost) },
            onOpenWechatLogin = { WechatLoginScreen.navigateToWechatLogin(controller) }
        )
    }

    class WechatLoginViewModelFactory(
        val sdkHost: SdkHost
    ) : ViewModelProvider.Factory {

        /**
         * Builds a Session from sdkHost, whatever modelClass or extras are passed.
         */
        override fun <T : ViewModel> create(
            modelClass: Class<T>,
            extras: CreationExtras
        ): T = Session(sdkHost = sdkHost) as T
    }

    companion object {
        fun refreshOnResume(session: Session) {
            session.refresh()
        }

        private fun navigateToRoute(controller: NavHostController, sdkHost: SdkHost) {
            val cacheFetcher = sdkHost.cacheFetcher
            val cacheFileFetcherWithLogging = cacheFetcher.fetchAll()
            val cacheStore = sdkHost.cacheStore
            val cacheFileStoreWithLogging = cacheStore.snapshot()
            AppNav.navigateBackDefault(
                controller = controller,
                cacheFetcher = cacheFileFetcherWithLogging,
                cacheStore = cacheFileStoreWithLogging
            )
        }

        fun navigateToWechatLogin(controller: NavHostController) {
            val route = "wechatLogin"
            controller.navigate(route)
        }
    }
}
