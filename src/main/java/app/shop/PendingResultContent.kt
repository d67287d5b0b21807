/*
 * Shows three fixed texts for an exchange whose final result is not yet known. They say that the
 * product, quantity and address were kept, and that confirming reuses the original request.
 */
package app.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.theme.AppColors
import app.ui.components.ConfiguredText

internal class PendingResultContent(
    private val colors: AppColors
) {
    @Composable
    fun ColumnScope.renderContent() {
        ConfiguredText(
            "兑换结果待确认",
            color = colors.textPrimary,
            style = app.theme.AppTheme.type.title
        )
        ConfiguredText(
            "暂未获取最终结果。本次商品、数量和地址已保留，请先确认原兑换结果，避免重复兑换。",
            color = colors.textSecondary,
            style = app.theme.AppTheme.type.body
        )
        // Only the brand name in these texts is dynamic.
        ConfiguredText(
            "确认将使用原兑换请求，已生成订单时不会重复扣除${app.config.AppConfig.brandName}。",
            color = colors.textTertiary,
            style = app.theme.AppTheme.type.caption
        )
    }
}
