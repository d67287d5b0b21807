/*
 * Renders the invite progress page: a fixed nav bar sits above a pull-to-refresh area. That area
 * shows a skeleton while loading, a full-page error when loading failed with no invitees, and
 * otherwise a lazy list. addInviteItems builds the list from InviteDetailState in this order: an
 * optional offline banner, the locked/unlocked totals card, either an empty state or one
 * FriendCard per invitee plus a pagination footer, and a closing notice. All data and actions come
 * from the caller; the screen itself remembers only the list scroll state. The second overload
 * maps the records route's callback names onto the first and passes a default Modifier.
 */
package app.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp

import app.model.Invitee
import app.invite.InviteDetailState

import app.config.AppConfig

import app.theme.AppColors
import app.theme.AppTheme

import app.ui.components.AppAvatar
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppListRow
import app.ui.components.AppNavBar
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.LocalAppMessage
import app.ui.components.KeyValueRow
import app.ui.components.NoticeBar
import app.ui.components.PageSkeleton
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.Tone
import app.ui.components.appProgress
import app.ui.components.coinDetailsModifier
import app.ui.components.emptyState
import app.ui.components.errorState
import app.ui.components.formatCompactInt
import app.ui.components.formatInt
import app.ui.components.offlineBanner
import app.ui.components.pageWidth
import app.ui.components.stableListKey
import app.ui.components.stateChip

/**
 * Shows one invitee as a header row followed by a block for each stage, in the order of
 * invitee.stages: the condition, a progress bar, the progress text, an arrival chip and the stage
 * reward.
 */
@Composable
private fun FriendCard(invitee: Invitee) {
    AppCard(testTag = "invite-detail-screen.friend-card.card") {
        AppListRow(
            title = invitee.displayName,
            subtitle = "分档奖励进度",
            leading = {
                AppAvatar(url = AppConfig.absoluteUrl(invitee.avatarUrl), size = 40.dp)
            },
            showChevron = true,
            testTag = "invite-detail-screen.friend-card.item",
        )
        inviteStatus(invitee)
        Spacer(Modifier.height(12.dp))
        invitee.stages.forEach { st ->
            KeyValueRow(
                key = "第 ${st.stageNo} 档条件",
                value = st.formatStatLabel(),
            )
            appProgress(value = st.progressRatio)
            // The visible text goes through the stage's own formatStatValue, while the coin
            // details below use formatInt on the same raw progress and threshold.
            val progressText = "已完成 ${st.formatStatValue(st.progress)} / ${st.formatStatValue(st.threshold)}"
            ConfiguredText(
                text = progressText,
                // 仅收益类条件附带金币明细
                modifier = if (st.conditionType in listOf("AD_REVENUE", "EARNING_TOTAL")) {
                    Modifier.coinDetailsModifier(
                        amount = "已完成 ${st.progress.formatInt()} / ${st.threshold.formatInt()} ${AppConfig.brandName}",
                    )
                } else {
                    Modifier
                },
                style = AppTheme.type.body,
                color = AppTheme.colors.secondaryText,
            )
            // The chip depends only on isUnlocked: true gives "已到账" with Success tone, false gives
            // "待解锁" with Warn tone.
            stateChip(
                text = if (st.isUnlocked) "已到账" else "待解锁",
                semanticTone = if (st.isUnlocked) Tone.Success else Tone.Warn,
                testTag = "invite-detail-screen.friend-card.tag",
            )
            Spacer(Modifier.height(12.dp))
            // The row shows the compact amount, while the coin details carry the full formatInt
            // amount with the brand name.
            KeyValueRow(
                key = "本档奖励",
                value = "${st.amount.formatCompactInt()} ${AppConfig.brandName}",
                valueModifier = Modifier.coinDetailsModifier(
                    amount = "${st.amount.formatInt()} ${AppConfig.brandName}",
                ),
            )
        }
    }
}

/** 生成邀请明细列表项的稳定 key。 */
private fun inviteeKey(index: Int, invitee: Invitee): Any = stableListKey(invitee.userId, index)

/** 把邀请明细详情页正文项追加到 LazyColumn。 */
private fun androidx.compose.foundation.lazy.LazyListScope.addInviteItems(
    state: InviteDetailState,
    onRetry: () -> Unit,
    onOpenInvite: () -> Unit,
    onLoadMore: () -> Unit,
    tokens: AppColors,
) {
    // By the time the list is shown, the screen's when has already routed "error with no invitees"
    // to the full-page error. So this banner appears only alongside invitees that are already
    // loaded.
    if (state.error != null) {
        // InviteDetailScreen passes its onRefresh here as onRetry. That equals the caller's
        // onRetry only when the default onRefresh is used.
        item { offlineBanner(error = state.error, onRetry = onRetry) }
    }
    // Copying into a local lets the null check smart-cast, which a property read through state
    // would not allow.
    val invite = state.invite
    if (invite != null) {
        item {
            // The card shows the same amounts twice in two formats: compact in the row value and
            // full formatInt in the coin details.
            AppCard(testTag = "invite-detail-screen.invite-detail-screen.card") {
                KeyValueRow(
                    key = "待解锁",
                    value = "${invite.locked.formatCompactInt()} ${AppConfig.brandName}",
                    valueModifier = Modifier.coinDetailsModifier(
                        amount = "${invite.locked.formatInt()} ${AppConfig.brandName}",
                    ),
                )
                KeyValueRow(
                    key = "已解锁",
                    value = "${invite.unlocked.formatCompactInt()} ${AppConfig.brandName}",
                    valueModifier = Modifier.coinDetailsModifier(
                        amount = "${invite.unlocked.formatInt()} ${AppConfig.brandName}",
                    ),
                )
            }
        }
    }
    // With no invitees, the empty state replaces the footer as well. No load-more control is
    // offered, so onLoadMore cannot be triggered from an empty list.
    if (state.invitees.isEmpty()) {
        item {
            emptyState(
                icon = AppIcons.Coin,
                title = "还没有邀请记录",
                body = "把邀请码发给好友，好友得新人奖励，你得分档推荐奖励",
                primaryLabel = "去邀请",
                onPrimary = onOpenInvite,
            )
        }
    } else {
        // Keys come from stableListKey over userId and index, so each row's key depends on both
        // the record and its position.
        itemsIndexed(state.invitees, key = { index, it -> inviteeKey(index, it) }) { _, invitee ->
            FriendCard(invitee = invitee)
        }
        item {
            // The footer is disabled while an initial load or a refresh runs, so a page request
            // cannot start alongside them. state.page is passed as the page to request next.
            PaginationFooter(
                hasMore = state.hasMore,
                loadingMore = state.loadingMore,
                moreError = state.moreError,
                nextPage = state.page,
                onLoadMore = onLoadMore,
                enabled = !state.loading && !state.refreshing,
            )
        }
    }
    // The notice is added last in every branch, after the empty state or the footer.
    item {
        NoticeBar(
            text = "明细只展示好友的昵称与加入时间，不展示其联系方式与收益明细。",
            semanticTone = Tone.Brand,
            icon = {
                ConfiguredIcon(
                    name = AppIcons.Info,
                    contentDescription = null,
                    tint = tokens.iconTint,
                    modifier = Modifier.size(18.dp),
                )
            },
        )
    }
}

/** 邀请明细详情页：进度总览 + 好友列表 + 通知 */
@Composable
fun InviteDetailScreen(
    state: InviteDetailState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenInvite: () -> Unit,
    modifier: Modifier = Modifier,
    onRefresh: () -> Unit = onRetry,
) {
    // The tokens are read once here and passed into addInviteItems, because LazyListScope builders
    // are not composable and cannot read AppTheme themselves.
    val tokens = AppTheme.colors
    val clipboard = LocalClipboardManager.current
    val appMessage = LocalAppMessage.current
    // Remembered at screen level rather than inside the LazyColumn. It therefore stays in
    // composition when the list is swapped out for the skeleton or the error page and back.
    val listState = rememberLazyListState()
    // 用 Column 把页面切成 「固定顶栏 + 下拉刷新撑满的滚动区」 两段：weight(1f) 区域由 RefreshBox 包覆，
    // 用户在最顶部下拉即可刷新；loading/error 同样处在下拉刷新容器中。
    androidx.compose.foundation.layout.Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 顶部导航栏：固定，不随列表滚动。
        AppNavBar(
            title = "邀请进度",
            subtitle = "每一份邀请，都能看清进度。",
            onBack = onBack,
            testTag = "invite-detail-screen.invite-detail-screen.header",
        )
        // weight(1f) gives the refresh area all the height left under the nav bar. This is why the
        // scrolling content must sit inside it rather than beside it.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            // Branch order matters. loading wins even when error is set, and the full-page error
            // needs both a non-null error and an empty list. For example, an error with three
            // invitees falls to the list, which shows the banner above them.
            when {
                // This padding matches the list's content padding on the start, top and end. The
                // bottom uses verticalPadding instead of bottomPadding.
                state.loading -> Column(
                    modifier = Modifier
                        .padding(
                            start = AppTheme.dimens.horizontalPadding,
                            top = AppTheme.dimens.verticalPadding,
                            end = AppTheme.dimens.horizontalPaddingEnd,
                            bottom = AppTheme.dimens.verticalPadding,
                        ),
                ) { PageSkeleton(kind = AppIcon.Record) }
                state.error != null && state.invitees.isEmpty() ->
                    // 错误态在 PTR 容器内部，用户也可下拉重试。
                    ScrollColumn {
                        // This retry calls onRetry directly, whereas the list's banner calls
                        // onRefresh.
                        errorState(message = state.error, onRetry = onRetry, modifier = Modifier.fillMaxWidth())
                    }
                else -> LazyColumn(
                    modifier = Modifier
                        .pageWidth()
                        .fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = AppTheme.dimens.horizontalPadding,
                        top = AppTheme.dimens.verticalPadding,
                        end = AppTheme.dimens.horizontalPaddingEnd,
                        bottom = AppTheme.dimens.bottomPadding,
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing),
                ) { addInviteItems(state, onRefresh, onOpenInvite, onLoadMore, tokens) }
            }
        }
    }
}

/** The invitee records under the callback names the records route uses. */
@Composable
fun InviteDetailScreen(
    state: InviteDetailState,
    onNavigateHome: () -> Unit,
    onLoadInitial: () -> Unit,
    onLoadMore: () -> Unit,
    onRequestInvite: () -> Unit,
    onRefresh: () -> Unit,
) = InviteDetailScreen(state, onNavigateHome, onLoadInitial, onLoadMore, onRequestInvite, Modifier, onRefresh)
