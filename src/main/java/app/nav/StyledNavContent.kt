/*
 * Renders the Mine tab inside TabScaffold and connects MineScreen to MainViewModel and the
 * NavHostController. Screen actions that change data call view model methods. Most buttons push a
 * fixed route with navigate, but sign-in and invite go through navigateTabHelper, the same
 * tab-aware path as tab bar picks. RealtimeRefresh is handed checkUpdateOnce, which is the same
 * call the update button triggers.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.main.MainViewModel
import app.main.MineScreen
import app.ui.components.RealtimeRefresh
import app.ui.components.Tab
import app.ui.components.TabScaffold

/**
 * Mine tab destination: the tab scaffold hosting [MineScreen].
 */
@Composable
internal fun AnimatedContentScope.StyledContent(
    controller: NavHostController,
    tabs: Set<Tab>,
    sdkHost: SdkHost,
    entry: NavBackStackEntry,
) {
    // viewModel returns the instance already stored for the current ViewModelStoreOwner when one
    // exists. A factory is built here on every recomposition, but it is only used the first time,
    // so the MainViewModel and its uiState survive recomposition.
    val vm: MainViewModel = viewModel(factory = AppViewModelFactory(sdkHost))
    // Tab bar picks route through navigateMountedTab with the mounted tab set, and item picks go
    // through navigateToEvent, so both share the same tabs set as the sign-in and invite
    // callbacks.
    TabScaffold(
        active = Tab.Mine,
        onTypeSelected = { tab -> controller.navigateMountedTab(tabs, tab.route) },
        onItemSelected = { event -> controller.navigateToEvent(event, tabs) },
        content =
            {
                RealtimeRefresh { vm.checkUpdateOnce() }
                MineScreen(
                    state = vm.uiState,
                    onRefresh = vm::refreshProfile,
                    onSilentRefresh = vm::silentRefresh,
                    onLoad = vm::loadTicket,
                    onWallet = { controller.navigate("wallet") },
                    onWalletTx = { controller.navigate("walletTx") },
                    onBindWechat = { controller.navigate("bindWechat") },
                    onFamily = { controller.navigate("family") },
                    onMessages = { controller.navigate("messages") },
                    onFeedback = { controller.navigate("feedback") },
                    onBindPhone = { controller.navigate("bindPhone") },
                    onWechatLogin = { controller.navigate("wechatLogin") },
                    onSettings = { controller.navigate("settings") },
                    onCheckUpdate = vm::checkUpdateOnce,
                    onNewUserReward = { controller.navigate("newUserReward") },
                    onProfileEdit = { controller.navigate("profileEdit") },
                    onConsumeMessage = vm::consumeMessage,
                    onSignIn = { navigateTabHelper(tabs, controller, "signIn") },
                    onInvite = { navigateTabHelper(tabs, controller, "invite") },
                    onAbout = { controller.navigate("about") },
                    onChannel = { controller.navigate("channel") },
                    onScan = { controller.navigate("scan") },
                )
            },
    )
}
