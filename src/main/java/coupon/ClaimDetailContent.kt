/*
 * Shows one coupon claim as a column with 8dp gaps: category and platform joined by a middle dot,
 * the activity title, the localized claim status, the formatted creation time, and a fixed notice.
 * Content extends ColumnScope, so it can only be called inside a Column.
 */
package coupon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.model.CouponClaim
import app.model.RewardStatusLabels
import app.theme.AppTheme
import app.ui.components.ConfiguredText
import app.util.DateFormatter

internal class ClaimDetailContent(private val claim: CouponClaim) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ConfiguredText("${claim.activity.categoryLabel} · ${claim.activity.platform}", color = AppTheme.colors.textPrimary(), style = AppTheme.type.bodyStyle())
            ConfiguredText(claim.activity.title, style = AppTheme.type.captionStyle())
            ConfiguredText("领取状态：${RewardStatusLabels.localizeStatus(claim.status)}", color = AppTheme.colors.textSecondary())
            ConfiguredText("领取时间：${DateFormatter.formatDateTime(claim.createdAt)}", color = AppTheme.colors.textSecondary())
            // This notice says rewards follow the configured brand's records, and that this page
            // shows neither reward amounts nor review status.
            ConfiguredText("奖励以${AppConfig.brandName}流水为准，领取页不展示奖励金额与审核状态。", color = AppTheme.colors.textPrimary(), style = AppTheme.type.bodyStyle())
        }
    }
}
