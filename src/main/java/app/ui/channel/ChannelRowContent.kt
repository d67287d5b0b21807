/*
 * Renders one commission as three stacked lines inside a caller's column. The first is a header
 * row with the category label and the amount, the second a caption with the member id and status,
 * and the third a caption with the creation time. LazyItemsRenderer builds one per item and
 * invokes it from an AppCard content lambda.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.config.AppConfig
import app.model.ChannelCommission
import app.theme.AppTheme
import app.theme.Dimens
import app.theme.applyAppTextStyle
import app.ui.components.ConfiguredText
import app.ui.components.coinDetailsModifier
import app.ui.components.formatLong
import app.ui.components.formatWanUnits
import app.util.DateFormatter

class ChannelRowContent(
    private val commission: ChannelCommission
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8)
        ) {
            // Both header texts take weight 1f, so the row splits its width evenly between label
            // and amount.
            ConfiguredText(
                text = commission.category.toRevenueTypeLabel(),
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.textPrimary(),
                fontWeight = FontWeight.Bold,
                style = AppTheme.type.body()
            )
            // A VOID commission shows its amount unsigned, and every other status is prefixed with
            // a plus.
            val signedAmount = if (commission.status == "VOID") "" else "+"
            // The visible text uses the wan-unit format, while the details modifier gets the full
            // formatLong value, both followed by the brand name.
            ConfiguredText(
                text = signedAmount + formatWanUnits(commission.amount) + " " + AppConfig.brandName,
                modifier = Modifier.weight(1f).coinDetailsModifier(formatLong(commission.amount) + " " + AppConfig.brandName),
                color = AppTheme.colors.accent(),
                style = applyAppTextStyle(AppTheme.type.body())
            )
        }
        // PAID and VOID each map to their own label, and any other status, including unknown ones,
        // falls to the third label.
        ConfiguredText(
            text = "会员 " + commission.memberId + " · " + (if (commission.status == "PAID") "已发放" else if (commission.status == "VOID") "已作废" else "待发放"),
            color = AppTheme.colors.textSecondary(),
            style = AppTheme.type.caption()
        )
        ConfiguredText(
            text = DateFormatter.formatDateTime(commission.createdAt),
            color = AppTheme.colors.textTertiary(),
            style = AppTheme.type.caption()
        )
    }
}
