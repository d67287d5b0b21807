/*
 * Renders the "mine" page as a series of sections taken from the brand style's node list. Each
 * node's simple type picks a section, an optional guard decides whether it appears, and each
 * section is wrapped in a named BusinessItem. Constructor callbacks and state are only passed on
 * to the section renderers, and the class keeps no mutable state. A node type with no matching
 * branch, or whose guard fails, renders nothing.
 */
package app.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.model.AppMe
import app.model.CapabilityKind

import app.theme.AppColors
import app.theme.AppTheme

import app.ui.builder.BusinessItem
import app.ui.builder.renderNodes

import app.ui.components.AppIcons
import app.ui.components.ConfiguredText

import app.ui.locals.LocalBrandStyle

class MineLazyItemLambda(
    private val me: AppMe?,
    private val state: MainUiState,
    private val onSignIn: () -> Unit,
    private val onInvite: () -> Unit,
    private val onFamily: () -> Unit,
    private val onMessages: () -> Unit,
    private val onFeedback: () -> Unit,
    private val onChannel: () -> Unit,
    private val onAbout: () -> Unit,
    private val onSettings: () -> Unit,
    private val onProfileFirst: () -> Unit,
    private val onProfileSecond: () -> Unit,
    private val colors: AppColors,
    private val onAssetOne: () -> Unit,
    private val onAssetTwo: () -> Unit,
    private val onAssetThree: () -> Unit,
    private val onNewReward: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // itemScope is not read here, so the page's layout comes entirely from the brand's node
        // list for "mine".
        renderNodes(LocalBrandStyle.current.nodesForPage("mine")) { node ->
            val listSettings = LocalBrandStyle.current.pageStyle("mine")
            val simpleType = node.simpleType
            when (simpleType) {
                "support" if (state.user()?.support?.isEnabled() == true) -> {
                    BusinessItem("customer-support") {
                        MineBalanceText(state).renderBalance()
                    }
                }
                "assets" -> {
                    BusinessItem("assets") {
                        MineAssetsSection(state, onAssetOne, onAssetTwo, onAssetThree).renderAssets()
                    }
                }
                "footer" if (listSettings.isEnabled("show_brand_footer")) -> {
                    BusinessItem("footer") {
                        Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp), Arrangement.Top, Alignment.CenterHorizontally) {
                            ConfiguredText("v2.1.33", color = colors.footerText(), style = AppTheme.type.caption())
                        }
                    }
                }
                "status" -> {
                    BusinessItem("profile") {
                        MineHeaderContent(me, state, onProfileFirst, onProfileSecond).renderContent()
                    }
                    // The risk card follows the profile only when the user's risk has a non-null
                    // message; a null user or risk also hides it.
                    val card = me?.risk?.takeIf { it.message != null }
                    if (card != null) BusinessItem("risk") { MineCardWrapper(card, colors, state, onFeedback).renderCard() }
                }
                "new_reward" if !state.isGuest() -> {
                    val reward = state.newUserReward()
                    if (reward != null) BusinessItem("new-user-reward") { MineClaimBadge(reward, onNewReward).renderClaimLabel() }
                }
                "services" -> {
                    // Maps configuration keys to menu entries; the page style's entries list, not
                    // this map, decides which entries appear and in what order.
                    val menu = mapOf(
                        "sign_in" to AdArea("\u7b7e\u5230\u8bb0\u5f55", AppIcons.calendar, onSignIn, CapabilityKind.SignIn),
                        "invite" to AdArea("\u9080\u8bf7\u597d\u53cb", AppIcons.share, onInvite, CapabilityKind.Invite),
                        "family" to AdArea("\u5bb6\u5ead\u8ba1\u5212", AppIcons.users, onFamily, CapabilityKind.Family),
                        "messages" to AdArea("\u6211\u7684\u6d88\u606f", AppIcons.inbox, onMessages),
                        "feedback" to AdArea("\u5ba2\u670d\u4e0e\u53cd\u9988", AppIcons.headset, onFeedback, CapabilityKind.Feedback),
                        "channel" to AdArea("\u6e20\u9053\u7ba1\u7406", AppIcons.users, onChannel),
                        "about" to AdArea("\u5173\u4e8e\u6211\u4eec", AppIcons.info, onAbout),
                        "settings" to AdArea("\u7cfb\u7edf\u8bbe\u7f6e", AppIcons.settings, onSettings),
                    )
                    // mapNotNull drops unknown keys and keeps repeats, so entries ["about", "x",
                    // "about"] gives two about items before filtering.
                    val items = listSettings.stringList("entries").mapNotNull { menu[it] }.filter { area ->
                        // The channel entry is only shown to active channel managers; all entries then need their capability
                        when {
                            // The check matches by title, so this entry is hidden unless the
                            // user's channel identity reports an active manager; a null user or
                            // identity also hides it.
                            area.title == "\u6e20\u9053\u7ba1\u7406" && state.user()?.channelIdentity?.isActiveManager() != true -> false
                            area.requiredCapability == null -> true
                            else -> state.capabilities().has(area.requiredCapability!!)
                        }
                    }
                    // If every entry is filtered out, no menus item is emitted at all.
                    if (items.isNotEmpty()) BusinessItem("menus") { MineMenuSection(listSettings, items).renderMenu() }
                }
            }
        }
    }
}
