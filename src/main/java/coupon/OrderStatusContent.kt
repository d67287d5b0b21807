/*
 * Shows a coupon use's order status as a column with 6dp gaps: the localized status in medium
 * weight, then a secondary-coloured line about the platform's commission. It extends ColumnScope,
 * so it is called from inside a Column.
 */
package coupon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.model.CouponUse
import app.model.RewardStatusLabels
import app.theme.AppTheme
import app.ui.components.ConfiguredText

internal class OrderStatusContent(private val use: CouponUse) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ConfiguredText("订单状态：${RewardStatusLabels.localizeStatus(use.status)}", fontWeight = FontWeight.Medium)
            // When received is true, this line says the commission has arrived; when it is false,
            // it says arrival is still pending confirmation.
            ConfiguredText(if (use.received) "平台已确认返佣到账" else "平台返佣待确认到账", color = AppTheme.colors.textSecondary())
        }
    }
}
