package app.main

import androidx.compose.runtime.Composable
import app.model.AppMe
import app.model.BrandStyle
import app.model.JsonWrapper
import app.model.ListSettings
import app.model.MeRisk
import app.model.NewUserReward
import app.theme.AppColors
import app.ui.components.AppCard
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
