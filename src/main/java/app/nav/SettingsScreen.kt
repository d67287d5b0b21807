/*
 * Connects an account-deletion screen to the settings view model: confirming calls logout, and the
 * model's loading and error values drive the screen. When the model reports a logged-out state, an
 * effect moves to the splash route. Back calls navigateBackOrFallback with "settings" as fallback,
 * plus the client kind and preferred scheme read from the SDK caches.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.settings.AccountDeletionScreen
import app.ui.settings.SettingsViewModel

/**
 * Nav destination showing the account-deletion screen.
 */
class SettingsScreen(
    private val controller: NavHostController,
    private val sdk: SdkHost
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory returns a SettingsViewModel built from sdk whatever class is requested,
        // hence the unchecked cast; viewModel only invokes it when no instance is cached for this
        // owner.
        val vm: SettingsViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(
                    modelClass: Class<T>,
                    extras: CreationExtras
                ): T =
                    SettingsViewModel(sdk) as T
            },
        )
        // Once logged out, restart at the splash screen with a cleared back stack.
        LaunchedEffect(vm.isLoggedOut) {
            // The effect also runs on first composition, when the flag can still be false, so this
            // check holds back navigation until the flag becomes true.
            if (vm.isLoggedOut) {
                controller.navigate("splash") {
                    popUpTo(controller.graph.id) { inclusive = true }
                }
            }
        }
        AccountDeletionScreen(
            isDeleting = vm.isLoading,
            onBack = { navigateToSettings(controller, sdk) },
            onConfirm = vm::logout,
            error = vm.error,
        )
    }

    companion object {
        private fun navigateToSettings(controller: NavHostController, sdk: SdkHost) {
            navigateBackOrFallback(
                controller = controller,
                fallbackRoute = "settings",
                normalizedClientKind = sdk.cacheFetcher.normalizedClientKind(),
                preferredScheme = sdk.cacheStore.preferredScheme()
            )
        }
    }
}
