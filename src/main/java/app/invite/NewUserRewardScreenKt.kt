/*
 * Renders the new-user invite reward screen purely from a NewUserRewardState and reports every
 * user action through callbacks, so it keeps no state of its own. The main column picks one body:
 * a loading skeleton, an error, an empty notice, or a list with the reward summary and the code
 * entry card. On top of that body, state.confirmClaim opens a confirmation dialog and a non-null
 * state.credited opens a result bottom sheet. Claiming takes two steps: the card's button calls
 * onRequestClaim, and only the dialog's confirm button calls onClaim.
 */
package app.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.model.NewUserReward

import app.theme.AppTheme
import app.theme.Dimens

import app.ui.components.AppBottomSheet
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppMessage
import app.ui.components.AppNavBar
import app.ui.components.AppSheetActions
import app.ui.components.ButtonSize
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.ConfiguredTextField
import app.ui.components.ConfirmDialog
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.KeyValueRow
import app.ui.components.PageSkeleton
import app.ui.components.RenderBlockButton
import app.ui.components.coinDetailsModifier
import app.ui.components.format
import app.ui.components.formatCompact
import app.ui.components.pageWidth

import app.util.DateFormatter

import app.config.AppConfig

/**
 * Code entry card. Typed text goes straight to onCodeChange, and the field shows whatever
 * state.code holds. The button is enabled only when the code is exactly six characters long and no
 * claim is running.
 */
@Composable
private fun ClaimCard(
  code: String,
  claiming: Boolean,
  onCodeChange: (String) -> Unit,
  onRequestClaim: () -> Unit,
) {
  val colors = AppTheme.colors
  val typography = AppTheme.typography
  AppCard(
    contentPadding = PaddingValues(AppTheme.dimens.cardPadding),
    name = "new-user-reward-screen.claim-card.card",
    verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
  ) {
    ConfiguredTextField(
      value = code,
      onValueChange = onCodeChange,
      keyboardType = KeyboardType.Number,
      placeholder = "请输入 6 位数字邀请码",
      label = "好友邀请码",
      name = "new-user-reward-screen.claim-card.input",
    )
    Column(
      verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
      horizontalAlignment = Alignment.Start,
    ) {
      // The button only requests a claim. The actual binding is started later by the dialog's
      // onConfirm (onClaim), so the user must confirm the code first.
      RenderBlockButton(
        text = if (claiming) "领取中…" else "确认领取",
        size = ButtonSize.Lg,
        onClick = onRequestClaim,
        loading = claiming,
        enabled = code.length == 6 && !claiming,
      )
      // The hint shows how many characters are still missing. For example, the code "123" gives 6
      // - 3 = 3, so the hint reads "输入 3 位数字后可领取". The hint disappears once the length is exactly
      // six.
      if (code.length != 6) {
        ConfiguredText(
          text = "输入 ${6 - code.length} 位数字后可领取",
          color = colors.textHint,
          style = typography.bodyStyle,
        )
      }
    }
    ConfiguredText(
      text = "邀请码仅可绑定一次，绑定后不可更改。多次输错请稍后再试。",
      color = colors.textHint,
      style = typography.bodyStyle,
    )
  }
}

/**
 * Stateless entry point. The caller owns NewUserRewardState and must update it in response to each
 * callback, because nothing here changes what is displayed by itself.
 */
@Composable
fun NewUserRewardScreen(
  state: NewUserRewardState,
  onCodeChange: (String) -> Unit,
  onRequestClaim: () -> Unit,
  onDismissConfirm: () -> Unit,
  onClaim: () -> Unit,
  onConsumeMessage: () -> Unit,
  onCloseSuccess: () -> Unit,
  onBack: () -> Unit,
  onRetry: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = AppTheme.colors
  val dimens = AppTheme.dimens
  val typography = AppTheme.typography
  val message = AppMessage.current
  // Keyed on state.message, so the effect runs again only when the message changes.
  // onConsumeMessage runs after show so the state can clear the message. A message still left in
  // state would not show twice, because the key would not change.
  LaunchedEffect(state.message) { state.message?.let { message.show(it); onConsumeMessage() } }
  val reward = state.reward
  Column(
    modifier = modifier
      .fillMaxSize()
      .background(Color.Transparent),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    AppNavBar(
      title = "新人奖励",
      onLeadingClick = onBack,
      name = "new-user-reward-screen.new-user-reward-screen.header",
    )
    // Branch order decides what wins. Loading hides everything else, even an existing reward. An
    // error is shown only when there is no reward, so an error that arrives alongside a reward
    // still shows the reward content. The empty notice appears only when there is neither a reward
    // nor an error.
    if (state.loading) {
      Column(
        modifier = Modifier
          .padding(
            start = dimens.spacing16Third,
            top = dimens.spacing22,
            end = dimens.spacing18Alt,
            bottom = dimens.spacing22,
          ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) { PageSkeleton(variant = AppIcon.Asset) }
    } else if (state.error != null && reward == null) {
      ErrorState(
        message = state.error,
        onRetry = onRetry,
        modifier = Modifier
          .fillMaxSize(),
      )
    } else if (reward == null) {
      // The call-to-action reuses onBack, so "返回" behaves the same as the nav bar's back button.
      EmptyState(
        message = "暂无可领取的新人奖励",
        description = "同一账号只能绑定一次邀请码；已绑定过、或超过领取时间后，这里就不再展示。",
        icon = AppIcons.coin,
        cta = onBack,
        ctaLabel = "返回",
        modifier = Modifier
          .fillMaxSize(),
      )
    } else {
      // Exactly two items: the reward summary, then the code card. The list is built only when
      // reward is non-null, which is why RewardHero can take a non-null NewUserReward.
      LazyColumn(
        modifier = Modifier.pageWidth(),
        contentPadding = PaddingValues(
          start = dimens.spacing16Third,
          top = dimens.spacing22,
          end = dimens.spacing18Alt,
          bottom = dimens.spacing36Wide,
        ),
        verticalArrangement = Arrangement.spacedBy(dimens.spacing32Alt),
      ) {
        item { RewardHero(reward = reward) }
        item {
          ClaimCard(
            code = state.code,
            claiming = state.claiming,
            onCodeChange = onCodeChange,
            onRequestClaim = onRequestClaim,
          )
        }
      }
    }
  }

  // The dialog is drawn outside the main column, so it overlays whichever body branch is active.
  // Dismissing it calls onDismissConfirm. confirmLoading follows state.claiming, and the code is
  // shown in monospace so the user can check it before binding.
  if (state.confirmClaim) {
    ConfirmDialog(
      title = "绑定这个邀请码？",
      message = "邀请码只能绑定一次且不可更改。关联与发奖分别确认，实际奖励以服务端结果为准；请核对无误后再确认。",
      onConfirm = onClaim,
      onDismiss = onDismissConfirm,
      confirmLabel = "确认绑定",
      confirmLoading = state.claiming,
      content = { KeyValueRow(
        label = "邀请码",
        value = state.code,
        mono = true,
      ) },
    )
  }

  // Any non-null credited value opens the sheet, including zero. Amounts above zero show the
  // credited reward. For example, credited = 0 shows the title "邀请码已绑定" and the text saying no
  // reward was issued.
  val amount = state.credited
  if (amount != null) {
    // Both dismissing the sheet and pressing "完成" call onCloseSuccess. The sheet stays open until
    // the caller clears credited.
    AppBottomSheet(
      onDismiss = onCloseSuccess,
      name = "new-user-reward-screen.new-user-reward-screen.sheet",
    ) {
      Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        ConfiguredText(
          text = if (amount > 0) "新人奖励到账" else "邀请码已绑定",
          color = colors.textPrimary,
          style = typography.titleStyle,
        )
        Spacer(Modifier.height(Dimens.spacing12))
        if (amount > 0) {
          Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The visible text uses the compact format. coinDetailsModifier receives the fully
            // formatted amount plus the brand name, so both forms of the same number are
            // available.
            ConfiguredText(
              text = "+${amount.formatCompact()}",
              modifier = Modifier.coinDetailsModifier("+${amount.format()} ${AppConfig.brandName}"),
              color = colors.positive,
              style = typography.smallStyle,
            )
            Spacer(Modifier.width(Dimens.spacing4))
            ConfiguredText(
              text = "${AppConfig.brandName}",
              color = colors.textSecondary,
              style = typography.bodyStyle,
            )
          }
          Spacer(Modifier.height(Dimens.spacing8))
          ConfiguredText(
            text = "奖励已入${AppConfig.brandName}账，可按规则兑换好物",
            color = colors.textSecondary,
            style = typography.bodyStyle,
          )
        } else {
          ConfiguredText(
            text = "邀请关系已保留，本次未发放新人奖励，可能已领取或不符合当前发放条件。",
            color = colors.textSecondary,
            style = typography.bodyStyle,
            textAlign = TextAlign.Center,
          )
        }
      }
      AppSheetActions {
        RenderBlockButton(text = "完成", onClick = onCloseSuccess)
      }
    }
  }
}

/**
 * Read-only summary card for a reward that is known to exist: an icon badge, a welcome title, and
 * key/value rows for the amount, the optional expiry and the status.
 */
@Composable
private fun RewardHero(reward: NewUserReward) {
  val colors = AppTheme.colors
  val typography = AppTheme.typography
  AppCard(
    name = "new-user-reward-screen.reward-hero.card",
    verticalArrangement = Arrangement.spacedBy(Dimens.spacing12),
  ) {
    Box(
      modifier = Modifier
        .size(40.dp)
        .background(colors.accent, RoundedCornerShape(Dimens.spacing12Third)),
      contentAlignment = Alignment.Center,
    ) {
      ConfiguredIcon(
        name = AppIcons.gift,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = colors.iconTint,
      )
    }
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing8), horizontalAlignment = Alignment.Start) {
      ConfiguredText(
        text = "欢迎开始新的积累",
        color = colors.textTitle,
        style = typography.titleStyle,
      )
      ConfiguredText(
        text = "新人奖励资格以当前账户状态为准",
        color = colors.textSecondary,
        style = typography.bodyStyle,
      )
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // As with the success sheet, the row shows the compact amount while coinDetailsModifier gets
      // the full amount. Every row here has a minimum height of minTouchTarget.
      KeyValueRow(
        label = "新人奖励",
        value = "${reward.amount.formatCompact()} ${AppConfig.brandName}",
        modifier = Modifier
          .heightIn(min = Dimens.minTouchTarget)
          .coinDetailsModifier("${reward.amount.format()} ${AppConfig.brandName}"),
        verticalPadding = Dimens.spacing8,
      )
      // takeUnless turns a null or blank expiresAt into null, so let skips the expiry row. Only a
      // non-empty string is passed to DateFormatter.format.
      reward.expiresAt.takeUnless { it.isNullOrBlank() }?.let {
        KeyValueRow(
          label = "有效期",
          value = DateFormatter.format(it),
          verticalPadding = Dimens.spacing8,
          modifier = Modifier.heightIn(min = Dimens.minTouchTarget),
        )
      }
      // The status is always the literal "待领取". This card appears only when a reward exists, and a
      // bound or expired reward produces the empty branch instead.
      KeyValueRow(
        label = "领取状态",
        value = "待领取",
        verticalPadding = Dimens.spacing8,
        modifier = Modifier.heightIn(min = Dimens.minTouchTarget),
      )
    }
  }
}
