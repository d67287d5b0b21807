/*
 * Shows a new-user reward dialog and decides when it may appear. The host loads a reward only when
 * the prompt is visible and enabled, the screen is RESUMED, the retry policy's visibility flow is
 * false, and a stored invite code exists that is not yet used. It then syncs the account and keeps
 * the reward only if the stored invite code and last-seen value did not change meanwhile. While a
 * reward is held and the screen can show it, the host holds a claim from the retry policy and
 * tells its caller that the prompt is showing. The prompt only draws the reward and passes show,
 * dismiss and claim events back, and clearing the reward releases the claim.
 */
package app.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.model.NewUserReward
import app.ui.components.AppButton
import app.ui.components.AppIcons
import app.ui.components.AppIconButton
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.config.AppConfig
import app.util.DateFormatter
import app.ui.components.formatInt
import app.ui.components.ButtonVariant
import app.theme.AppTheme
import app.theme.Dimens
import app.theme.numeric
import app.bootstrap.SdkHost
import app.bootstrap.Result
import reward.RewardGate
import app.ui.components.AppLocals

/**
 * Draws the reward card inside a full-width dialog. It holds no state of its own, and every
 * outcome goes out through the three callbacks.
 */
@Composable
fun NewUserRewardPrompt(
    reward: NewUserReward,
    onShown: () -> Unit,
    onDismiss: () -> Unit,
    onClaim: () -> Unit,
) {
    val colors = AppTheme.colors
    val style = AppLocals.brandStyle.current
    // Back press calls onDismiss but a tap outside the card does nothing, so the user leaves
    // through the buttons, the close icon or back. Platform default width is off, so the card's
    // 360dp cap and the outer horizontal padding decide its width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Keyed on Unit inside the dialog content, so onShown runs once each time the dialog
        // enters composition, not on every recomposition.
        LaunchedEffect(Unit) { onShown() }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spacing20),
            contentAlignment = Alignment.Center,
        ) {
            // Height is capped at 90% of the screen height, so an 800dp-tall screen gives at most
            // 720dp. The column below scrolls when its content is taller than that.
            Box(
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.9f)
                    .background(colors.surface, RoundedCornerShape(style.pageState.readInt("hero_radius").dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(
                            start = Dimens.spacing20,
                            top = 32.dp,
                            end = Dimens.spacing20,
                            bottom = Dimens.spacing20,
                        ),
                    verticalArrangement = Arrangement.spacedBy(Dimens.sectionSpacing),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .background(colors.accent, RoundedCornerShape(style.pageState.readInt("card_radius").dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        ConfiguredIcon(
                            AppIcons.gift,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = colors.onAccent,
                        )
                    }
                    ConfiguredText("新人专享 · 待领取", color = colors.onAccent, style = AppTheme.type.title)
                    ConfiguredText(
                        "有一份新人奖励等你领取",
                        color = colors.textPrimary,
                        style = AppTheme.type.headline,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.semantics { heading() },
                    )
                    ConfiguredText(
                        "填写好友的 6 位邀请码\n绑定推荐人后，按规则领取奖励",
                        color = colors.textSecondary,
                        style = AppTheme.type.body,
                        textAlign = TextAlign.Center,
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.accent, RoundedCornerShape(style.pageState.readInt("card_radius").dp))
                            .border(1.dp, colors.border, RoundedCornerShape(style.pageState.readInt("card_radius").dp))
                            .padding(Dimens.spacing16),
                        verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        ConfiguredText("新人奖励", color = colors.textSecondary, style = AppTheme.type.title)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            // A weight with fill set to false measures the amount after the brand
                            // name, so a long amount can only take the space left over and the
                            // brand name keeps its width.
                            ConfiguredText(
                                reward.amount.formatInt(),
                                color = colors.onAccent,
                                style = AppTheme.type.display.numeric().copy(fontSize = 36.sp, lineHeight = 46.sp),
                                textAlign = TextAlign.Center,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                            ConfiguredText(
                                AppConfig.brandName,
                                color = colors.onAccent,
                                style = AppTheme.type.title,
                                modifier = Modifier.padding(bottom = Dimens.smallSpacing),
                            )
                        }
                        // A null expiry shows the fixed no-time-limit text. Otherwise the date
                        // goes through DateFormatter into a claim-before message.
                        ConfiguredText(
                            reward.expiresAt?.let { "请于 " + DateFormatter.format(it) + " 前领取" }
                                ?: "当前领取入口不限时",
                            color = colors.textSecondary,
                            style = AppTheme.type.title,
                            textAlign = TextAlign.Center,
                        )
                    }
                    AppButton(
                        text = "去领取新人奖励",
                        onClick = onClaim,
                    )
                    AppButton(
                        text = "先逛逛",
                        onClick = onDismiss,
                        variant = ButtonVariant.Text,
                    )
                    ConfiguredText(
                        "邀请码仅可绑定一次，绑定后不可更改。\n奖励以实际发放结果为准。",
                        color = colors.textSecondary,
                        style = AppTheme.type.title,
                        textAlign = TextAlign.Center,
                    )
                }
                // Declared after the column in the same Box, so it draws over the top-right corner
                // of the scrolling content. It calls the same onDismiss as the secondary button.
                AppIconButton(
                    AppIcons.close,
                    "关闭新人奖励提醒",
                    onDismiss,
                    Modifier.align(Alignment.TopEnd),
                )
            }
        }
    }
}

/**
 * Wires the prompt to stored preferences, the lifecycle and the retry policy's claim. It reports
 * through onVisibilityChanged whether a claim is currently held.
 */
@Composable
fun NewUserRewardPromptHost(
    container: SdkHost,
    visible: Boolean,
    enabled: Boolean,
    onVisibilityChanged: (Boolean) -> Unit,
    onClaim: () -> Unit,
) {
    val rewardSeen by container.prefsCache.rewardFlow.collectAsStateWithLifecycle()
    val inviteCode = container.prefsCache.inviteCode
    val lifecycleOwner = LocalLifecycleOwner.current
    // Exposes the lifecycle state as Compose state, so leaving RESUMED recomposes the host and
    // restarts both effects below.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val showReward by container.retryPolicy.visibilityFlow.collectAsStateWithLifecycle()

    // Both states are remembered per pair of invite code and rewardSeen, so a change to either one
    // starts them over at null.
    var reward by remember(inviteCode, rewardSeen) { mutableStateOf<NewUserReward?>(null) }
    var visibilityClaim by remember(inviteCode, rewardSeen) { mutableStateOf<RewardGate.GateClaim?>(null) }
    // Read during composition. It turns true only after the DisposableEffect stores a claim, so
    // the dialog appears one recomposition after the reward arrives.
    val visibilityOpen = visibilityClaim != null
    val canShowNow = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)

    // Any key change restarts this block and cancels a sync still running from the previous run.
    LaunchedEffect(inviteCode, rewardSeen, visible, enabled, canShowNow, showReward) {
        // Cleared first so a reward from an earlier run does not stay on screen once the
        // conditions change.
        reward = null
        // A true showReward blocks loading here, so the prompt stays hidden while the retry
        // policy's visibility flow is set.
        if (!visible || !enabled || !canShowNow || showReward || inviteCode == null) return@LaunchedEffect
        if (container.prefsCache.isInviteCodeUsed(inviteCode)) return@LaunchedEffect
        // Suspends until the sync returns. Any non-success result leaves reward null.
        val result = container.sessionRecovery.syncAccount()
        // Ignore the result if the stored account data changed while syncing
        if (container.prefsCache.inviteCode == inviteCode &&
            container.prefsCache.lastSeen == rewardSeen &&
            result is Result.Success
        ) {
            reward = result.value.newUserReward
        }
    }

    // Keyed so that any change disposes the previous claim before a new one is taken. This keeps
    // at most one claim open per host.
    DisposableEffect(reward, inviteCode, rewardSeen, visible, canShowNow, showReward) {
        // For example, with a loaded reward, visible true, a resumed screen and showReward false,
        // a claim is taken. If the app then goes to the background, canShowNow turns false, the
        // old claim is closed and null is stored.
        val claim = if (reward != null && visible && canShowNow && !showReward) {
            container.retryPolicy.startClaim()
        } else {
            null
        }
        visibilityClaim = claim
        // Reports whether a claim is held, which comes before the dialog is actually drawn.
        onVisibilityChanged(claim != null)
        // Because this runs on every re-key and also when the host leaves composition, the claim
        // is closed and false is reported in both cases.
        onDispose {
            claim?.close()
            visibilityClaim = null
            onVisibilityChanged(false)
        }
    }

    // Checks visible and canShowNow again because visibilityClaim can still hold the old claim
    // during the frame in which those values change, before the effect is disposed.
    if (visibilityOpen && visible && canShowNow) {
        val currentReward = reward
        if (currentReward != null) {
            // The invite code is bound as soon as the dialog is shown, before the user picks claim
            // or dismiss. Dismiss and claim both clear reward, which disposes the effect above,
            // closes the claim and reports false. The reward then stays null until a key of the
            // loading effect changes.
            NewUserRewardPrompt(
                reward = currentReward,
                onShown = { inviteCode?.let { container.prefsCache.bindInviteCode(it) } },
                onDismiss = { reward = null },
                onClaim = {
                    reward = null
                    onClaim()
                },
            )
        }
    }
}
