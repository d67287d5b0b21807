package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.account.bind.LoginViewModel
import app.account.bind.WechatLoginScreen
import app.bootstrap.SdkHost

/**
 * Destination content for the login screen; once the user is done it leads to the "mine" tab.
 */
internal fun mineScreen(
    controller: NavHostController,
    tabs: Set<String>,
    sdk: SdkHost,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val vm: LoginViewModel = viewModel(factory = MockViewModelFactory(sdk))
    WechatLoginScreen(
        state = vm.currentState,
        onRequestLogin = vm::onLoginClicked,
        onDismissMockConfirm = vm::onDismiss,
        onConfirmMock = vm::onAgree,
        onDismissSuccess = {
            vm.setState(vm.currentState.copy(success = false))
            controller.navigateMountedTab(tabs, "mine")
        },
        onConsumeMessage = vm::clearError,
        onBack = { controller.navigateMountedTab(tabs, "mine") },
        onContinueBrowsing = { navigateFromMine(controller, sdk) },
    )
}

// Leaves the screen with the default fallback route.
private fun navigateFromMine(controller: NavHostController, sdk: SdkHost) =
    controller.navigateBackDefault(sdk.styleCache.style, sdk.sessionState.featureSet)
