package app.main

import androidx.compose.runtime.Composable
import app.auth.TaskApi
import app.model.AppMe
import app.model.AppVersion
import app.update.UpdateManager
import app.model.CapabilityKind
import app.model.ChannelIdentity
import app.model.FeatureFlags
import app.model.PlatformInfo
import app.model.BrandStyle
import app.model.JsonWrapper
import app.model.ListSettings
import app.model.MeRisk
import app.model.NewUserReward
import app.theme.AppColors
import app.ui.components.AppCard
import app.ui.components.AppMessageState
import app.ui.components.CustomerSupportCard
import app.ui.components.NoticeBar
import app.ui.components.Tone

// The blocks MineLazyItemLambda draws for the "mine" page nodes, over the cards of MineScreenKt.

internal class MineBalanceText(private val state: MainUiState) {
    @Composable
    fun renderBalance() {
        state.user?.support?.let { CustomerSupportCard(it) }
    }
}

internal class MineAssetsSection(
    private val state: MainUiState,
    private val onOpenCoin: () -> Unit,
    private val onOpenLedger: () -> Unit,
    private val onOpenMore: () -> Unit,
) {
    @Composable
    fun renderAssets() {
        MineAssetsCard(state = state, onOpenCoin = onOpenCoin, onOpenLedger = onOpenLedger)
    }
}

internal class MineHeaderContent(
    private val me: AppMe?,
    private val state: MainUiState,
    private val onOpenProfile: () -> Unit,
    private val onBindWechat: () -> Unit,
) {
    @Composable
    fun renderContent() {
        MineProfileCard(profile = me, isGuest = state.isGuest, onOpenProfile = onOpenProfile, onBindWechat = onBindWechat)
    }
}

/** 风控提示：账户受限时的说明与各项限制，可直接联系客服。 */
internal class MineCardWrapper(
    private val risk: MeRisk,
    private val colors: AppColors,
    private val state: MainUiState,
    private val onFeedback: () -> Unit,
) {
    @Composable
    fun renderCard() {
        val lines = listOfNotNull(risk.message) + risk.restrictions
        NoticeBar(text = lines.joinToString("\n"), tone = Tone.Warn, actionText = "联系客服", onAction = onFeedback)
    }
}

internal class MineClaimBadge(
    private val reward: NewUserReward,
    private val onOpen: () -> Unit,
) {
    @Composable
    fun renderClaimLabel() {
        NoticeBar(text = "新人奖励 ${reward.amount} 待领取", tone = Tone.Gold, actionText = "去领取", onAction = onOpen)
    }
}

internal class MineMenuSection(
    private val settings: ListSettings,
    private val items: List<AdArea>,
) {
    @Composable
    fun renderMenu() {
        AppCard {
            items.forEach { MineServiceRow(item = it) }
        }
    }
}

// The names the Mine cards read these by: the user's public number and the brand style's tokens.
internal val AppMe.displayId: String? get() = userNo
internal val BrandStyle.tokens: JsonWrapper get() = pageState
internal fun JsonWrapper.number(key: String): Int = readIntOr(key, 0)

/** The name the Mine screen shows a message by. */
internal fun AppMessageState.showMessage(message: String) = show(message)

// The Mine page model's nav bar texts.
internal val JsonWrapper.title: String get() = json.optString("title")
internal val JsonWrapper.subtitle: String get() = json.optString("subtitle")

// The names the page template reads the feature flags, the support info and the page settings by.
internal fun FeatureFlags.has(kind: CapabilityKind): Boolean = isEnabled(kind)
internal fun PlatformInfo.isEnabled(): Boolean = hasContact()
internal fun ChannelIdentity.isActiveManager(): Boolean = isActiveManager
internal fun ListSettings.isEnabled(key: String): Boolean = json.optBoolean(key)
internal fun ListSettings.stringList(key: String): List<String> = readStringList(key)

// The names the Mine view model calls these services by.
internal fun UpdateManager.startUpdate(version: AppVersion, force: Boolean) = showPrompt(version, force)
internal suspend fun TaskApi.listExecutions(limit: Int) = listExecutions(pageSize = limit)
