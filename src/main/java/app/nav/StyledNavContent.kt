package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.model.CapabilityKind
import app.main.AdArea
import app.main.MainViewModel
import app.main.MineScreen
import app.ui.components.AppIcons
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
    // The factory runs only when this owner has no MainViewModel stored yet; later recompositions
    // reuse the stored instance.
    val vm: MainViewModel = viewModel(factory = AppViewModelFactory(sdkHost))
    // Tab switches and the signIn and invite buttons go through navigateMountedTab with tabs. The
    // other buttons push routes with plain navigate.
    val onSignIn = { navigateTabHelper(tabs, controller, "signIn") }
    val onInvite = { navigateTabHelper(tabs, controller, "invite") }
    val state = vm.uiState
    // The service menu; entries whose capability is off, and the channel entry for anyone but an
    // active channel manager, are left out. The first four are tiles, the rest rows.
    val services = listOfNotNull(
        AdArea("\u7b7e\u5230\u8bb0\u5f55", AppIcons.calendar, onSignIn, CapabilityKind.SignIn),
        AdArea("\u9080\u8bf7\u597d\u53cb", AppIcons.share, onInvite, CapabilityKind.Invite),
        AdArea("\u5bb6\u5ead\u8ba1\u5212", AppIcons.users, { controller.navigate("family") }, CapabilityKind.Family),
        AdArea("\u6211\u7684\u6d88\u606f", AppIcons.inbox, { controller.navigate("messages") }),
        AdArea("\u5ba2\u670d\u4e0e\u53cd\u9988", AppIcons.headset, { controller.navigate("feedback") }, CapabilityKind.Feedback),
        AdArea("\u6e20\u9053\u7ba1\u7406", AppIcons.users, { controller.navigate("channel") })
            .takeIf { state.user?.channelIdentity?.isActiveManager == true },
        AdArea("\u5173\u4e8e\u6211\u4eec", AppIcons.info, { controller.navigate("about") }),
        AdArea("\u7cfb\u7edf\u8bbe\u7f6e", AppIcons.settings, { controller.navigate("settings") }),
    ).filter { area -> area.requiredCapability?.let { state.flags.isEnabled(it) } ?: true }
    TabScaffold(
        Tab.Mine,
        onSelectTab = { tab -> controller.navigateMountedTab(tabs, tab.route) },
        onOpenHouseAd = { event -> controller.navigateToEvent(event, tabs) },
    ) {
        RealtimeRefresh { vm.checkUpdateOnce() }
        MineScreen(
            state = state.copy(serviceTiles = services.take(4), serviceItems = services.drop(4)),
            onRefresh = vm::refresh,
            onSilentRefresh = vm::checkUpdateOnce,
            onRetry = vm::loadInitialData,
            onOpenCoin = { controller.navigate("wallet") },
            onOpenLedger = { controller.navigate("walletTx") },
            onOpenWechatBind = { controller.navigate("bindWechat") },
            onOpenFamily = { controller.navigate("family") },
            onOpenMessages = { controller.navigate("messages") },
            onOpenFeedback = { controller.navigate("feedback") },
            onOpenBindPhone = { controller.navigate("bindPhone") },
            onBindAccount = { controller.navigate("wechatLogin") },
            onOpenSettings = { controller.navigate("settings") },
            onCheckUpdate = vm::checkUpdateOnce,
            onOpenNewUserReward = { controller.navigate("newUserReward") },
            onOpenProfileEdit = { controller.navigate("profileEdit") },
            onConsumeMessage = vm::clearMessage,
            onScan = { controller.navigate("scan") },
        )
    }
}
