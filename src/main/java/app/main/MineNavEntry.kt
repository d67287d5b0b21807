/*
 * Adapts the Mine tab's destination to the Mine screen. The destination's callbacks arrive under
 * their own names, and a service list is built from them. A copy of the state carrying that list
 * is then handed, with the callbacks renamed, to the MineScreen overload that draws the page.
 * onSignIn, onInvite, onAbout and onChannel reach the page only through the service entries.
 */
package app.main

import androidx.compose.runtime.Composable
import app.model.CapabilityKind
import app.ui.components.AppIcons

/**
 * The Mine tab under the parameters its destination calls it by. The service menu is built here:
 * entries whose feature is off, and the channel entry for anyone but an active channel manager, are
 * left out; the first four are tiles, the rest rows.
 */
@Composable
fun MineScreen(
    state: MainUiState,
    onRefresh: () -> Unit,
    onSilentRefresh: () -> Unit,
    onLoad: () -> Unit,
    onWallet: () -> Unit,
    onWalletTx: () -> Unit,
    onBindWechat: () -> Unit,
    onFamily: () -> Unit,
    onMessages: () -> Unit,
    onFeedback: () -> Unit,
    onBindPhone: () -> Unit,
    onWechatLogin: () -> Unit,
    onSettings: () -> Unit,
    onCheckUpdate: () -> Unit,
    onNewUserReward: () -> Unit,
    onProfileEdit: () -> Unit,
    onConsumeMessage: () -> Unit,
    onSignIn: () -> Unit,
    onInvite: () -> Unit,
    onAbout: () -> Unit,
    onChannel: () -> Unit,
    onScan: () -> Unit,
) {
    // listOfNotNull drops the channel entry when takeIf yields null, which includes a null user.
    // The filter then keeps entries that have no requiredCapability, plus those whose flag is
    // enabled. For example, with eight entries, a non-manager who has Invite off loses the channel
    // entry and then the invite entry, leaving six. List order decides which entries become tiles.
    val services = listOfNotNull(
        AdArea("\u7b7e\u5230\u8bb0\u5f55", AppIcons.calendar, onSignIn, CapabilityKind.SignIn),
        AdArea("\u9080\u8bf7\u597d\u53cb", AppIcons.share, onInvite, CapabilityKind.Invite),
        AdArea("\u5bb6\u5ead\u8ba1\u5212", AppIcons.users, onFamily, CapabilityKind.Family),
        AdArea("\u6211\u7684\u6d88\u606f", AppIcons.inbox, onMessages),
        AdArea("\u5ba2\u670d\u4e0e\u53cd\u9988", AppIcons.headset, onFeedback, CapabilityKind.Feedback),
        AdArea("\u6e20\u9053\u7ba1\u7406", AppIcons.users, onChannel)
            .takeIf { state.user?.channelIdentity?.isActiveManager == true },
        AdArea("\u5173\u4e8e\u6211\u4eec", AppIcons.info, onAbout),
        AdArea("\u7cfb\u7edf\u8bbe\u7f6e", AppIcons.settings, onSettings),
    ).filter { area -> area.requiredCapability?.let { state.flags.isEnabled(it) } ?: true }
    // copy leaves the caller's state untouched. take(4) and drop(4) never throw, so with four or
    // fewer entries all of them are tiles and serviceItems is empty. onLoad becomes onRetry and
    // onWechatLogin becomes onBindAccount here.
    MineScreen(
        state = state.copy(serviceTiles = services.take(4), serviceItems = services.drop(4)),
        onRefresh = onRefresh,
        onSilentRefresh = onSilentRefresh,
        onRetry = onLoad,
        onOpenCoin = onWallet,
        onOpenLedger = onWalletTx,
        onOpenWechatBind = onBindWechat,
        onOpenFamily = onFamily,
        onOpenMessages = onMessages,
        onOpenFeedback = onFeedback,
        onOpenBindPhone = onBindPhone,
        onBindAccount = onWechatLogin,
        onOpenSettings = onSettings,
        onCheckUpdate = onCheckUpdate,
        onOpenNewUserReward = onNewUserReward,
        onOpenProfileEdit = onProfileEdit,
        onConsumeMessage = onConsumeMessage,
        onScan = onScan,
    )
}
