/*
 * Builds the body of an order's status card inside a column: an icon tile, a chip whose text is
 * statusLabel and whose style follows status, then a headline sentence, with equal spacers between
 * them and after.
 */
package app.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.config.AppConfig
import app.model.ShopOrder
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppIcons
import app.ui.components.ConfiguredText
import app.ui.components.IconTile
import app.ui.components.stateChip

internal class OrderStatusContent(private val order: ShopOrder) {

    @Composable
    fun ColumnScope.StatusContent() {
        // 状态卡片内容（图标 + 状态标签 + 状态文案）
        IconTile(icon = AppIcons.Doc)
        Spacer(Modifier.height(Dimens.spacing12))
        stateChip(
            label = order.statusLabel,
            style = orderStateTextStyle(order.status),
            testTag = "shop-screens.shop-order-detail-screen.tag",
        )
        Spacer(Modifier.height(Dimens.spacing12))
        // PENDING, DONE, CANCELED and REFUNDED map to fixed sentences. Any other status code
        // repeats statusLabel, the same text as the chip.
        ConfiguredText(
            text = when (order.status) {
                "PENDING" -> "好物正在准备中"
                "DONE" -> "好物已送达"
                "CANCELED" -> "兑换已取消"
                "REFUNDED" -> "${AppConfig.brandName}已退回"
                else -> order.statusLabel
            },
            style = AppTheme.type.titleMedium,
            color = AppTheme.colors.textPrimary,
        )
        Spacer(Modifier.height(Dimens.spacing12))
    }
}
