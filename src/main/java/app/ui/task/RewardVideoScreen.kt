/*
 * Renders a reward blind-box page: a card with today's open count, a countdown-style label, unlock
 * progress against a daily limit and a refresh button, then an open button and an optional history
 * of watch records. RewardVideoScreen connects a QuaviFenController to QuaviFenContent by calling
 * refresh once on entry and passing the controller's state and method references down as
 * parameters. QuaviFenContent keeps only a clock value of its own and takes everything else as
 * arguments. The "reward_video" page model supplies the title, section spacing, progress style and
 * whether history is shown.
 */
package app.ui.task

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.model.QuaviFenState
import app.quavifen.QuaviFenController
import app.quavifen.QuaviFenUiState
import app.config.AppConfig
import app.display.DateFormatter
import app.auth.WatchRecord
import app.theme.AppTheme
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.AppCard
import app.ui.components.AppListRow
import app.ui.components.AppTopBar
import app.ui.components.RenderButton
import app.ui.components.RenderBlockButton
import app.ui.components.QuaviFenIcon
import app.ui.components.offlineBanner
import app.ui.components.AppLocals
import kotlinx.coroutines.delay

/**
 * When boxInfo is null, the count shows a dash, the default nextLabel shows a loading message, and
 * the unlock line and progress bar are left out entirely.
 */
@Composable
fun QuaviFenContent(
    boxInfo: QuaviFenState?, data: QuaviFenUiState,
    rewardItems: List<WatchRecord> = emptyList(), statusText: String? = null,
    canClaim: Boolean = false,
    onOpen: () -> Unit = {}, onRefresh: () -> Unit = {},
    onLedger: (String) -> Unit = {}, onBack: () -> Unit = {},
    nextLabel: (Long) -> String = { boxInfo?.statusLabel ?: "正在获取盲盒状态…" },
    unlockMessage: String? = null,
) = run {
    val colors = AppTheme.colors; val dimens = AppTheme.dimens; val type = AppTheme.type
    val model = AppLocals.current.getPageModel("reward_video")
    // The clock lives in Compose state, so each write from the effect below recomposes the screen
    // and calls nextLabel again with the new time.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once per second so the next-open label stays current
    LaunchedEffect(Unit) { while (true) { delay(1000); now = System.currentTimeMillis() } }
    Column(Modifier.fillMaxSize().background(Color.Transparent)) {
        AppTopBar(model.readString("page_title"), onBack = onBack, testId = "reward-video-screen.reward-box-content.header")
        // Section spacing comes from the page model's "section_gap" and falls back to the default
        // token of the same name when the model has no value.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding()
                .padding(start = dimens.screenPaddingStart, top = dimens.screenPaddingVertical, end = dimens.screenPaddingEnd, bottom = dimens.screenPaddingVertical),
            verticalArrangement = Arrangement.spacedBy(model.readInt("section_gap", AppLocals.current.defaultTokens.dimen("section_gap")).dp),
            horizontalAlignment = Alignment.Start
        ) {
            AppCard(testId = "reward-video-screen.reward-box-content.card") {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    QuaviFenIcon()
                    ConfiguredText("今日成功开启", textStyle = type.titleMedium, color = colors.textPrimary)
                    ConfiguredText(boxInfo?.openedCount?.let { "$it 次" } ?: "—", textStyle = type.headlineSmall, color = colors.textPrimary)
                    ConfiguredText(nextLabel(now), textStyle = type.bodyMedium, color = colors.textSecondary)
                    // A positive dailyLimit shows a ratio; for example, 3 unlocks with a limit of
                    // 5 gives "3 / 5". A limit of zero or less shows the unlimited wording
                    // instead.
                    if (boxInfo != null) { ConfiguredText("视频解锁次数 · ${data.todayUnlocks}${if (boxInfo.dailyLimit > 0) " / ${boxInfo.dailyLimit}" else "（每日不限）"}", textStyle = type.bodySmall, color = colors.textSecondary)
                        // With the "segments" style, at most 30 boxes are drawn, and boxes whose
                        // index is below todayUnlocks are filled; for a limit of 5 and 3 unlocks,
                        // three are accent-coloured and two use the track colour. Any other style
                        // draws a bar whose fraction is clamped, so 3/5 gives 0.6 and 7/5 gives 1.
                        // The division runs only when the limit is positive.
                        if (boxInfo.dailyLimit > 0) if (model.readString("progress_style") == "segments") Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) { repeat(minOf(boxInfo.dailyLimit, 30)) { i -> Box(Modifier.weight(1f).height(8.dp).background(if (i < data.todayUnlocks) colors.accent else colors.progressTrack)) } } else LinearProgressIndicator({ (data.todayUnlocks.toFloat() / boxInfo.dailyLimit.toFloat()).coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = colors.accent, trackColor = colors.progressTrack) }
                    ConfiguredText("视频实际展示后计入次数与间隔；未完整观看不发奖。成功开启以实际到账为准。", textStyle = type.bodySmall, color = colors.textTertiary)
                    // Refresh is disabled while a claim is pending or data is loading. The open
                    // button below is gated only on loading.
                    RenderButton("刷新", onRefresh, style = ButtonStyle.Text, size = ButtonSize.Sm, enabled = !canClaim && !data.isLoading, testId = "reward-video-screen.reward-box-content.button")
                }}
            // A tap on the status banner retries through onRefresh.
            if (statusText != null) offlineBanner(onClick = onRefresh, message = statusText)
            RenderBlockButton("打开激励盲盒", onOpen,
                              enabled = !data.isLoading)
            // 历史奖励明细
            if (model.readBoolean("show_history")) {
                ConfiguredText(model.readString("history_title"), textStyle = type.titleMedium, color = colors.textTitle)
                if (unlockMessage != null) offlineBanner(onClick = onRefresh, message = unlockMessage)
                // The title prefix depends on isLegacy, and the suffix maps each known status
                // string; any unrecognised status falls through to the verifying text. A row gets
                // a chevron and a click handler only when it has a transactionId, and a click
                // passes that id to onLedger.
                rewardItems.forEach { item -> AppListRow(
                    title = (if (item.isLegacy) "历史视频解锁 · " else "盲盒解锁 · ") + when (item.status) { "credited" -> "+${item.walletAmount} ${AppConfig.brandName}已到账"; "incomplete" -> "未完成解锁"; "held" -> "奖励待审核"; "rejected" -> "核验未通过"; "no_reward" -> "暂无到账奖励"; else -> "奖励核验中" },
                    subtitle = DateFormatter.formatTime(item.startedAt),
                    showChevron = item.transactionId != null,
                    onClick = item.transactionId?.let { { onLedger(it) } }, testTag = "reward-video-screen.reward-box-content.item")}
                // The empty-state text appears only when there are no records and neither banner
                // is showing, so an error message is not paired with "no records".
                if (rewardItems.isEmpty() && statusText == null && unlockMessage == null) ConfiguredText("暂无解锁记录", color = colors.textTertiary)
            }
        }
    }
}

@Composable
fun RewardVideoScreen(controller: QuaviFenController, onLedger: (String) -> Unit, onBack: () -> Unit) {
    // Keyed on Unit, so refresh runs once when the screen enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) { controller.refresh() }
    // nextLabel is the controller's own function, so the per-second tick inside QuaviFenContent
    // drives the controller's label formatting.
    QuaviFenContent(
        controller.boxInfo, controller.data, controller.rewardItems, controller.statusText, controller.canClaim,
        onOpen = controller::open, onRefresh = controller::refresh,
        onLedger = onLedger, onBack = onBack,
        nextLabel = controller::nextLabel,
        unlockMessage = controller.unlockMessage,
    )
}
