/*
 * Renders the settings destination and wires its screen callbacks to a settings view model and to
 * navigation routes. The composable builds the view model through a custom factory from the SDK
 * host and the current invite profile. It then hands the model's state and method references to
 * SettingsScreenContent, and the navigation lambdas call the private helpers below.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import ui.LocalInviteProfile
import app.ui.settings.SettingsScreenContent
import app.ui.settings.SettingsViewModel2

internal class SettingsNavGraph(private val controller: NavHostController, private val sdkHost: SdkHost) {

    @Composable
    fun renderSettings(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The non-null assertion throws if no invite profile has been provided to this
        // composition.
        val session = LocalInviteProfile.current!!
        // The factory ignores the requested class and always builds SettingsViewModel2. The
        // provider only asks it when the owner holds no such model yet, so recompositions reuse
        // the existing one.
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
                extras: CreationExtras
            ): T {
                return SettingsViewModel2(
                    container = sdkHost,
                    theme = session
                ) as T
            }
        }
        val owner = LocalViewModelStoreOwner.current
        // Fails fast with an IllegalStateException when the composition has no store owner, rather
        // than passing null into viewModel.
        check(owner != null) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
        val vm: SettingsViewModel2 = viewModel(owner, null, factory)
        val state = vm.state
        SettingsScreenContent(
            state = state,
            action = vm::setReaderScale,
            authRequester = vm::setDark,
            isLoggedIn = vm::setClickSound,
            loadMore = vm::setRewardSound,
            clearMessage = vm::clearCache,
            onTaskClick = vm::consumeMessage,
            onBack = { navigateHome(controller, sdkHost) },
            indicator = vm::load,
            primaryAction = vm::checkUpdate,
            progressMessage = vm::logout,
            extraTransition = { navigateToSplash(controller) },
            onVoucherClick = { navigateToDeleteAccount(controller) },
            dismiss = { navigateToProfileEdit(controller) },
            replaceContent = { navigateToWechat(controller, sdkHost) },
        )
    }

    private fun navigateHome(controller: NavHostController, sdkHost: SdkHost) {
        controller.navigateBackDefault(sdkHost.styleCache.style, sdkHost.sessionState.featureSet)
    }

    private fun navigateToSplash(controller: NavHostController) {
        controller.navigate("splash") {
            // Popping up to the graph's own id inclusively clears the whole back stack, so Back
            // cannot return to settings after the splash.
            popUpTo(controller.graph.id) { inclusive = true }
        }
    }

    private fun navigateToDeleteAccount(controller: NavHostController) {
        controller.navigate("deleteAccount")
    }

    private fun navigateToProfileEdit(controller: NavHostController) {
        controller.navigate("profileEdit")
    }

    private fun navigateToWechat(controller: NavHostController, sdkHost: SdkHost) {
        // Guests go to the WeChat login route, while signed-in users go to the binding route.
        controller.navigate(if (sdkHost.session.isGuest) "wechatLogin" else "bindWechat")
    }
}
