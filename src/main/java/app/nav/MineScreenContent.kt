package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.account.bind.LoginViewModel
import app.account.bind.WechatLoginContent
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
    WechatLoginContent(
        state = vm.currentState,
        onLoginClick = vm::requestLogin,
        onMockDismiss = vm::dismissMockConfirm,
        onMockConfirm = vm::confirmMockLogin,
        onPhoneClick = {
            vm.reset()
            navigateToTab(controller, tabs, "mine")
        },
        onMessageConsumed = vm::consumeMessage,
        onBackClick = { navigateToTab(controller, tabs, "mine") },
        onSwitchAccount = { navigateFromMine(controller, sdk) },
    )
}

// Leaves the screen with the default fallback route.
private fun navigateFromMine(controller: NavHostController, sdk: SdkHost) =
    controller.navigateBackDefault(
        cacheFetcher = sdk.cacheFetcher.fetch(),
        cacheStore = sdk.cacheStore.snapshot(),
    )
