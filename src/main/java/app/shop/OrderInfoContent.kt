/*
 * Renders an order's detail block inside a column. A header row shows the product label tile, the
 * product name and a compact coin amount. A divider and key-value rows follow. Order number,
 * quantity, full coin amount and creation time always appear, while address, logistics number,
 * delivery content and admin note rows appear only when present.
 */
package app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.model.ShopOrder
import app.theme.AppTheme
import app.ui.components.ConfiguredText
import app.ui.components.KeyValueRow
import app.ui.components.formatInt
import app.ui.components.formatCompactInt
import format.DateFormatter

internal class OrderInfoContent(private val order: ShopOrder) {

    @Composable
    fun ColumnScope.InfoContent() {
        // 订单信息
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            spacedLabel(order.product.label, size = 48.dp)
            // The weight lets the text column take whatever width the 48.dp label and the 12.dp
            // gap leave.
            Column(modifier = Modifier.weight(1f)) {
                ConfiguredText(order.product.name, style = AppTheme.type.bodyLarge, color = AppTheme.colors.textPrimary)
                // The header uses formatCompactInt, while the deduction row below uses formatInt,
                // so the same coinAmount shows in two forms.
                ConfiguredText(
                    "${order.coinAmount.formatCompactInt()} ${AppConfig.brandName}",
                    style = AppTheme.type.bodySmall,
                    color = AppTheme.colors.textSecondary,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = AppTheme.colors.divider)
        KeyValueRow("订单编号", order.orderNo)
        KeyValueRow("兑换数量", "${order.quantity}")
        KeyValueRow("扣除${AppConfig.brandName}", "${order.coinAmount.formatInt()}")
        KeyValueRow("兑换时间", DateFormatter.formatShanghaiLong(order.createdAt))
        // A null address drops the row. Otherwise receiver, phone and full address are joined by
        // single spaces.
        order.address?.let {
            KeyValueRow("收货地址", "${it.receiver} ${it.phone} ${it.fullAddress}")
        }
        // isBlank also hides the row for whitespace-only values, not just empty ones.
        if (!order.logisticsNo.isBlank()) KeyValueRow("物流单号", order.logisticsNo)
        if (!order.deliveryContent.isBlank()) KeyValueRow("交付内容", order.deliveryContent)
        if (!order.adminNote.isBlank()) KeyValueRow("服务说明", order.adminNote)
    }

}
