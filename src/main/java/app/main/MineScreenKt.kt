/*
 * Draws the "mine" tab: a nav bar, then a pull-to-refresh area that shows one of three states
 * based on MainUiState. Those states are a loading skeleton, a full-page error, or a list with the
 * profile card, assets card, a row of service tiles and service rows. MineScreen only reads state
 * and forwards user actions to its callbacks; the smaller composables above it render single
 * pieces from their arguments. Two side effects live in MineScreen: a lifecycle observer that
 * triggers silent refreshes on resume, and a one-shot message display that reports back through
 * onConsumeMessage.
 */
package app.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import components.AdIcon
import components.AppAvatar
import components.AppCard
import components.AppIcons
import components.AppText
import app.ui.components.CoinAssetCard
import components.CoinAssetVariant
import components.LocalAppMessageState
import app.ui.components.NavBar
import components.NavIconButton
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import components.SkeletonVariant
import app.ui.components.StateView
import components.Tag
import app.ui.components.Tone
import components.appClickable
import components.pageWidth
import app.config.AppConfig
import locals.LocalBrandStyle
import app.model.AppMe
import strings.StringIds
import app.theme.AppTheme
import app.theme.Dimens

/**
 * One full-width service entry: icon tile, label and chevron. The whole row is the click target,
 * and its height never drops below the theme's rowMinHeight.
 */
@Composable
public fun MineServiceRow(item: AdArea) {
    val colors = AppTheme.colors
    // appClickable comes before padding, so the 10dp vertical padding is inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appClickable(onClick = item.onClick)
            .heightIn(min = AppTheme.spacing.rowMinHeight)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile's corner radius is read from the brand token "input_radius", so it follows
        // the active brand style rather than a fixed value.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    color = colors.iconBackground,
                    shape = RoundedCornerShape(
                        LocalBrandStyle.current.tokens.number("input_radius").dp,
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            AdIcon(
                imageVector = item.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.iconTint,
            )
        }
        // weight(1f) makes the label take all leftover width, which pushes the chevron to the
        // right edge however short the label is.
        AppText(
            text = item.label,
            modifier = Modifier.weight(1f),
            style = AppTheme.typography.navLabel,
            color = colors.textPrimary,
        )
        AdIcon(
            imageVector = AppIcons.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colors.iconTertiary,
        )
    }
}

/**
 * Card form of a service entry, built to be laid out side by side in a row. The caller supplies
 * the width through modifier, and MineScreen gives each tile an equal weight.
 */
@Composable
public fun MineServiceTile(item: AdArea, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    // Horizontal padding is only 3dp so narrow tiles keep as much width as possible for the label.
    AppCard(
        modifier = modifier,
        onClick = item.onClick,
        contentPadding = PaddingValues(horizontal = 3.dp, vertical = 12.dp),
        testTag = "mine-screen.mine-service-tile.card",
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(
                        color = colors.iconBackground,
                        shape = RoundedCornerShape(
                            LocalBrandStyle.current.tokens.number("input_radius").dp,
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                AdIcon(
                    imageVector = item.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.iconTint,
                )
            }
            // The label is shrunk to 11sp and limited to two lines, ending with an ellipsis, so
            // long names cannot make one tile taller than its neighbours by more than two lines.
            AppText(
                text = item.label,
                style = AppTheme.typography.navLabel.copy(fontSize = 11.sp),
                color = colors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Wraps CoinAssetCard in its Mine variant, fed with state.assets, so tapping it goes to
 * onOpenCoin.
 */
@Composable
public fun MineAssetsCard(
    state: MainUiState,
    onOpenCoin: () -> Unit,
    onOpenLedger: () -> Unit,
) {
    CoinAssetCard(
        cash = state.assets,
        onOpenCoin = onOpenCoin,
        testTag = "mine-screen.mine-assets-card.hero",
        variant = CoinAssetVariant.Mine,
    )
}

/**
 * Profile header whose layout depends on isGuest. Guests get a tighter card, a guest tag and a
 * bind shortcut. Signed-in users get an ID/level line and a chevron, and the card is given
 * onOpenProfile as its click handler.
 */
@Composable
public fun MineProfileCard(
    profile: AppMe?,
    isGuest: Boolean,
    onOpenProfile: () -> Unit,
    onBindWechat: () -> Unit,
) {
    val colors = AppTheme.colors
    // For guests onClick is null instead of onOpenProfile, so the card itself does not open the
    // profile; only the bind shortcut reacts.
    AppCard(
        onClick = if (isGuest) null else onOpenProfile,
        contentPadding = PaddingValues(
            horizontal = 16.dp,
            vertical = if (isGuest) 12.dp else 16.dp,
        ),
        testTag = "mine-screen.mine-profile-card.card",
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null profile passes a null avatar URL on to AppConfig.resolveImageUrl.
            AppAvatar(
                imageUrl = AppConfig.resolveImageUrl(profile?.avatarUrl),
                size = 48.dp,
                contentDesc = "用户头像",
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The nickname is trimmed first, so a blank name such as "  " becomes empty and
                // falls back to the guest or signed-in default label.
                val nickname = profile?.nickname?.trim()?.takeIf { it.isNotEmpty() }
                    ?: if (isGuest) "游客" else "豆友"
                AppText(
                    text = nickname,
                    style = AppTheme.typography.cardTitle,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isGuest) {
                    Tag(
                        text = "游客",
                        tone = Tone.Muted,
                    )
                } else {
                    // Builds e.g. "ID 123 · Gold" for displayId "123" and level name "Gold". With
                    // no profile or a blank displayId it gives "ID —", and the " · level" part is
                    // left out whenever the level name is null or blank.
                    val idLine = buildString {
                        append("ID ")
                        append(profile?.displayId?.takeIf { it.isNotBlank() } ?: "—")
                        val levelName = profile?.level?.name?.takeIf { it.isNotBlank() }
                        if (levelName != null) {
                            append(" · ")
                            append(levelName)
                        }
                    }
                    AppText(
                        text = idLine,
                        style = AppTheme.typography.body,
                        color = colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The guest branch replaces the chevron with a fixed 68dp-wide bind action, so the
            // text column above shrinks to fit beside it.
            if (isGuest) {
                // Bind-WeChat shortcut, separated from the text by a vertical line on its left edge
                Column(
                    modifier = Modifier
                        .width(68.dp)
                        .heightIn(min = 60.dp)
                        .drawBehind {
                            // drawBehind comes before padding, so the line is drawn at x = 0 over
                            // the full height of the column's bounds, left of the 12dp start
                            // padding.
                            drawLine(
                                color = colors.divider,
                                start = Offset(0f, 0f),
                                end = Offset(0f, size.height),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                        .appClickable(onClick = onBindWechat)
                        .padding(start = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AdIcon(
                        imageVector = AppIcons.wechat,
                        contentDescription = "绑定微信",
                        modifier = Modifier.size(24.dp),
                        tint = colors.wechat,
                    )
                    AppText(
                        text = "绑定微信",
                        style = AppTheme.typography.body,
                        color = colors.wechat,
                        maxLines = 1,
                    )
                }
            } else {
                AdIcon(
                    imageVector = AppIcons.chevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.textTertiary,
                )
            }
        }
    }
}

/**
 * Root of the tab. It chooses the content from state.isLoading, state.error and state.me, and
 * forwards every user action to a callback. Several callbacks default to others, for example
 * onBindAccount to onOpenBindPhone and onOpenRewards to onOpenNewUserReward, so callers only pass
 * the ones they need to change.
 */
@Composable
public fun MineScreen(
    state: MainUiState,
    onRefresh: () -> Unit,
    onSilentRefresh: () -> Unit,
    onRetry: () -> Unit,
    onOpenCoin: () -> Unit,
    onOpenLedger: () -> Unit,
    onOpenWechatBind: () -> Unit,
    onOpenFamily: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenBindPhone: () -> Unit,
    onBindAccount: () -> Unit = onOpenBindPhone,
    onOpenSettings: () -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenNewUserReward: () -> Unit,
    onOpenProfileEdit: () -> Unit,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenAccountSettings: () -> Unit = onOpenSettings,
    onOpenRewards: () -> Unit = onOpenNewUserReward,
    onOpenExtraService: () -> Unit = {},
    onOpenMoreService: () -> Unit = {},
    onScan: () -> Unit = {},
) {
    stringResource(StringIds.MINE_CANRENAME)
    // Page title and subtitle come from the brand style's "mine" page config, not from fixed
    // strings.
    val config = LocalBrandStyle.current.pageConfig("mine")
    // The first ON_RESUME is skipped; later resumes refresh silently
    var skipNextResume by rememberSaveable { mutableStateOf(true) }
    // The observer is keyed on lifecycleOwner: if the owner changes, the old observer is removed
    // in onDispose and a new one is added. Without the removal, a disposed screen would keep
    // receiving resume events.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (skipNextResume) {
                    // Because the flag is rememberSaveable, it stays false after a configuration
                    // change, so later resumes are not skipped again.
                    skipNextResume = false
                } else {
                    onSilentRefresh()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val host = LocalAppMessageState.current
    // Keyed on state.message, so it reruns only when the message value changes. Setting an equal
    // value again does not show it twice.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        // onConsumeMessage runs only after showMessage returns, and is skipped if the effect is
        // cancelled by a new message first.
        host.showMessage(message)
        onConsumeMessage()
    }
    val me = state.me
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NavBar(
            title = config.title,
            subtitle = config.subtitle,
            testTag = "mine-screen.mine-screen.header",
            actions = mapOf("scan" to onScan, "settings" to onOpenSettings),
        ) {
            NavIconButton(
                icon = AppIcons.scan,
                contentDescription = "扫一扫",
                onClick = onScan,
            )
        }
        // weight(1f) gives the refresh area all the height left below the NavBar.
        RefreshBox(
            refreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // Loading is checked first, so the skeleton shows even when an error is also set.
            if (state.isLoading) {
                Column(
                    modifier = Modifier.padding(
                        start = AppTheme.spacing.pagePaddingStart,
                        top = Dimens.pagePaddingY,
                        end = AppTheme.spacing.pagePaddingEnd,
                        bottom = Dimens.pagePaddingY,
                    ),
                ) {
                    PageSkeleton(variant = SkeletonVariant.Mine)
                }
            } else if (state.error != null && state.me == null) {
                StateView(
                    error = state.error,
                    onRetry = onRetry,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                LazyColumn(
                    modifier = Modifier.pageWidth(),
                    contentPadding = PaddingValues(
                        start = AppTheme.spacing.pagePaddingStart,
                        top = AppTheme.spacing.pagePaddingTop,
                        end = AppTheme.spacing.pagePaddingEnd,
                        bottom = Dimens.listBottomPadding,
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.listVerticalSpacing),
                ) {
                    // An error that arrives after data exists is shown as a banner above the
                    // content, and the last loaded data stays visible.
                    if (state.error != null && state.me != null) {
                        item(key = "refresh-error") {
                            StateView(
                                error = state.error,
                                onRetry = onRefresh,
                            )
                        }
                    }
                    // The whole page body is one keyed lazy item, so the profile, assets, tiles
                    // and rows scroll as a single block rather than as separate items.
                    item(key = "mine-template") {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.listVerticalSpacing),
                        ) {
                            MineProfileCard(
                                profile = me,
                                isGuest = state.isGuest,
                                onOpenProfile = onOpenProfileEdit,
                                onBindWechat = onBindAccount,
                            )
                            MineAssetsCard(
                                state = state,
                                onOpenCoin = onOpenCoin,
                                onOpenLedger = onOpenLedger,
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.listVerticalSpacing),
                            ) {
                                // Each tile gets weight(1f), so the tiles split the row width
                                // equally. With four tiles, each gets a quarter of the width left
                                // after the three gaps. An empty list leaves an empty row.
                                state.serviceTiles.forEach { tile ->
                                    MineServiceTile(
                                        item = tile,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                            // Service rows are drawn in list order below the tiles, with no
                            // separators other than the column spacing.
                            state.serviceItems.forEach { entry ->
                                MineServiceRow(item = entry)
                            }
                        }
                    }
                }
            }
        }
    }
}
