/*
 * Renders the home (discover) page: a fixed header row sits above a pull-to-refresh list whose
 * only content is one home item built from DiscoverState and the brand style, with an optional
 * wallet error row above it. Two block composables sit beside it: a rotating notice ticker, and an
 * entry-tile grid driven by a menu block's JSON and the feature flags. Data arrives only through
 * DiscoverState and each user action leaves through a callback. The composables keep only UI state
 * such as the ticker index. One-shot messages in the state are shown once and then consumed.
 */
package app.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.locals.LocalBrandStyle
import app.model.CapabilityKind
import app.model.DiscoveryBanner
import app.model.MenuBlock
import app.model.ContentMessage
import app.theme.AppTheme
import app.ui.components.AppAvatar
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.ConfiguredText
import app.ui.components.FeatureTile
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.RefreshBox
import app.ui.components.pressable
import kotlinx.coroutines.delay

/**
 * 首页（发现）：头部（头像昵称、余额、宝箱、扫一扫、消息）+ 按品牌配置 "home" 页节点渲染的区块。
 * 下拉刷新走 refresh；品牌配置或功能开关变化时调用 onVip 让 ViewModel 判断是否整页重载。
 */
@Composable
fun discoverScreenContent(
    uiState: DiscoverState,
    refresh: () -> Unit,
    openWallet: () -> Unit,
    openWalletTx: () -> Unit,
    openScan: () -> Unit,
    openMessages: () -> Unit,
    openReading: (String) -> Unit,
    openReadingTab: () -> Unit,
    openTasksTab: () -> Unit,
    openTask: (String) -> Unit,
    openSignIn: () -> Unit,
    openInvite: () -> Unit,
    openShop: () -> Unit,
    openProduct: (String) -> Unit,
    consumeMessage: () -> Unit,
    silentRefresh: () -> Unit,
    openOrder: (String) -> Unit,
    openEditProfile: () -> Unit,
    openFamily: () -> Unit,
    openEnrollment: (String) -> Unit,
    onBurstAction: () -> Unit,
    onVip: () -> Unit,
    openMessage: (String) -> Unit,
    openBanner: (DiscoveryBanner) -> Unit,
) {
    val colors = AppTheme.colors
    val style = LocalBrandStyle.current
    val messageState = LocalAppMessage.current
    // Keyed on the message, so each new message shows once; a null message does nothing.
    // consumeMessage runs after show so the state drops the message and it does not reappear on
    // the next recomposition.
    LaunchedEffect(uiState.message) {
        val message = uiState.message ?: return@LaunchedEffect
        messageState.show(message)
        consumeMessage()
    }
    // A new brand style or new feature flags may change the page's blocks.
    LaunchedEffect(style, uiState.flags) { onVip() }
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppTheme.dimens.pageStart, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Guests have no profile to edit.
            Row(
                modifier = Modifier.weight(1f).pressable(onClick = openEditProfile, enabled = !uiState.isGuest),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The stored avatar value goes through AppConfig.resolveImageUrl before loading,
                // so the state can hold a value that is not yet a full URL.
                AppAvatar(url = AppConfig.resolveImageUrl(uiState.avatarUrl), size = 36.dp)
                // A blank nickname falls back to the guest label for guests and to an empty string
                // for signed-in users.
                ConfiguredText(
                    text = uiState.nickname.ifBlank { if (uiState.isGuest) "游客" else "" },
                    color = colors.textPrimary,
                    style = AppTheme.type.title,
                    maxLines = 1,
                )
            }
            // The header actions sit outside the refresh list, so they stay visible while the list
            // scrolls or refreshes.
            DiscoverCoinBalance(state = uiState, onOpenWallet = openWallet)
            AppIconButton(icon = AppIcons.Gift, contentDescription = "宝箱", onClick = onBurstAction)
            AppIconButton(icon = AppIcons.Scan, contentDescription = "扫一扫", onClick = openScan)
            AppIconButton(icon = AppIcons.Bell, contentDescription = "消息", onClick = openMessages)
        }
        // weight(1f) gives the refresh area all the height left below the header;
        // uiState.refreshing drives the indicator and a pull calls refresh.
        RefreshBox(isRefreshing = uiState.refreshing, onRefresh = refresh, modifier = Modifier.weight(1f)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = AppTheme.dimens.pageStart,
                    end = AppTheme.dimens.pageEnd,
                    bottom = AppTheme.dimens.pageBottom,
                ),
            ) {
                // The error row exists only while walletError is set, and its retry runs the same
                // refresh as a pull.
                if (uiState.walletError != null) {
                    // Fixed item keys let the LazyColumn keep the home item's state when the error
                    // row appears or disappears above it.
                    item(key = "wallet-error") { DiscoverItemLambda(refresh, uiState).invoke(this) }
                }
                // The whole home page is a single lazy item; HomeItemContent receives the state,
                // the brand style and the navigation callbacks, and its retry is wired to refresh.
                item(key = "home") {
                    HomeItemContent(
                        homeViewModel = uiState,
                        navigator = style,
                        onOpenTask = openTask,
                        onArticleClick = openReading,
                        onOpenProduct = openProduct,
                        onOpenTasks = openTasksTab,
                        onOpenReading = openReadingTab,
                        onOpenProducts = openShop,
                        onOpenBanner = openBanner,
                        onRetry = refresh,
                        onSignIn = openSignIn,
                        onOpenNotice = openMessage,
                        onOpenMessages = openMessages,
                        onOpenWallet = openWallet,
                        onOpenInvite = openInvite,
                        onOpenScan = openScan,
                    ).RenderItem(this)
                }
            }
        }
    }
}

/** 公告滚动条：每 4 秒换下一条，点击打开当前这条。 */
@Composable
internal fun discoverNoticeTicker(notices: List<ContentMessage>, onNoticeSelect: (String) -> Unit) {
    // remember is keyed on the list, so a new notice list restarts from the first notice.
    var index by remember(notices) { mutableIntStateOf(0) }
    // The effect restarts whenever the list changes; with one notice the loop never runs and
    // nothing rotates.
    LaunchedEffect(notices) {
        while (notices.size > 1) {
            delay(4_000)
            // Wraps around the list: with 3 notices the index goes 0, 1, 2, 0.
            index = (index + 1) % notices.size
        }
    }
    // The list must be non-empty; the index is clamped into 0..lastIndex before reading.
    val notice = notices[index.coerceIn(0, notices.lastIndex)]
    NoticeBar(text = notice.title, onClick = { onNoticeSelect(notice.id) })
}

/**
 * 金刚区：按区块 "items" 列出的入口排成 columnCount 列；对应功能未开启的入口不显示。
 */
@Composable
internal fun discoverTilesEntry(
    block: MenuBlock,
    state: DiscoverState,
    onReading: () -> Unit,
    onProducts: () -> Unit,
    onWallet: () -> Unit,
    onInvite: () -> Unit,
    onTasks: () -> Unit,
    onSignIn: () -> Unit,
    onScan: () -> Unit,
) {
    val colors = AppTheme.colors
    // Maps each config key to its tile and the capability that gates it; a null capability means
    // the tile is never hidden by flags.
    val entries = mapOf(
        "reading" to (TileEntry("阅读", AppIcons.Book, onReading) to CapabilityKind.Reading),
        "products" to (TileEntry("商城", AppIcons.Bag, onProducts) to CapabilityKind.Shop),
        "tasks" to (TileEntry("任务", AppIcons.Checklist, onTasks) to CapabilityKind.Task),
        "sign_in" to (TileEntry("签到", AppIcons.Calendar, onSignIn) to CapabilityKind.SignIn),
        "invite" to (TileEntry("邀请", AppIcons.Gift, onInvite) to CapabilityKind.Invite),
        "wallet" to (TileEntry("钱包", AppIcons.Wallet, onWallet) to null),
        "scan" to (TileEntry("扫一扫", AppIcons.Scan, onScan) to null),
    )
    // Uses the block's "items" array in its given order; without one, every entry in this map's
    // declaration order is used.
    val keys = block.json.optJSONArray("items")?.let { arr -> List(arr.length()) { arr.optString(it) } } ?: entries.keys.toList()
    // Unknown keys are dropped, a key listed twice gives two tiles, and tiles whose capability is
    // off are removed. For items ["scan", "foo", "reading"] with Reading off, only the scan tile
    // is left.
    val tiles = keys.mapNotNull { entries[it] }
        .filter { (_, kind) -> kind == null || state.flags.isEnabled(kind) }
        .map { it.first }
    // Clamped to at least 1, because chunked rejects a size of 0.
    val columns = block.columnCount.coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemGap)) {
        // Splits tiles into rows of the column count; for example, 5 tiles in 4 columns give rows
        // of 4 and 1.
        for (row in tiles.chunked(columns)) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.columnGap)) {
                for (tile in row) {
                    FeatureTile(
                        label = tile.label,
                        icon = tile.icon,
                        iconColor = colors.primary,
                        background = colors.primaryContainer,
                        onClick = tile.onClick,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pads a short last row with weighted spacers so its tiles keep the same width as
                // full rows; the row of 1 above gets 3 spacers.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
