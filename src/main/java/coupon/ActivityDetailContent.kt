/*
 * Lays out the body of an activity card: a caption with category and platform, the title, optional
 * description and conditions, the deadline, a rebate or discount-only note, and a full-width claim
 * button. The button's enabled state combines the activity's availability with the screen state's
 * claiming flag, and a press goes straight to onClaim.
 */
package coupon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import components.AppButton
import components.AppText
import config.RewardConfig
import app.model.CouponActivity
import app.theme.AppTheme
import util.DateFormatter

// Content of the card shown for a single activity; the receiver is the card's column scope.
@Composable
internal fun ColumnScope.ActivityDetailCardContent(activity: CouponActivity, state: CouponScreenState, onClaim: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AppText(
            "${activity.categoryLabel} · ${activity.platform}",
            color = AppTheme.colors.textTertiary,
            style = AppTheme.type.captionStyle,
        )
        AppText(activity.title, style = AppTheme.type.sectionTitleStyle)
        // A blank description or blank conditions drops the whole block, including the conditions
        // heading.
        if (activity.description.isNotBlank()) {
            AppText(activity.description, color = AppTheme.colors.textSecondary)
        }
        if (activity.conditions.isNotBlank()) {
            AppText("使用条件", fontWeight = FontWeight.Medium)
            AppText(activity.conditions, color = AppTheme.colors.textSecondary)
        }
        AppText("截止时间：${DateFormatter.format(activity.endsAt)}", color = AppTheme.colors.textSecondary)
        // With rebate enabled, rebateRate is divided by 100 for display, so a rebateRate of 1500
        // reads as 15%.
        AppText(
            if (activity.rebateEnabled) "使用后按到账返佣的 ${activity.rebateRate / 100}% 折算${RewardConfig.unitName}" else "本活动仅提供优惠",
            color = AppTheme.colors.textSecondary,
        )
        // The button is disabled while the activity is unavailable or a claim is running. While
        // claiming, the label changes to a preparing message and the loading flag is set.
        AppButton(
            text = if (state.claiming) "正在准备领取…" else "去领券",
            onClick = onClaim,
            modifier = Modifier.fillMaxWidth(),
            enabled = activity.available && !state.claiming,
            loading = state.claiming,
            nodeId = "coupon-screen.claimed-coupon-card.button-2",
        )
    }
}
