/*
 * Renders the exchange info section: available balance, a reload notice and button when the
 * balance failed to load, the product type and any provinces it is not shipped to. It only reads
 * the given state and product, and hands onReload to the button.
 */
package app.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.theme.AppColors
import app.ui.components.ConfiguredText
import app.ui.components.KeyValueRow
import app.ui.components.RenderBlockButton
import app.ui.components.formatCompactInt
import app.ui.components.noticeBar

internal class ExchangeInfoContent(
    private val colors: AppColors,
    private val state: ShopProductState,
    private val onReload: () -> Unit,
    private val product: app.model.ShopProduct
) {
    @Composable
    fun ColumnScope.renderContent() {
        ConfiguredText(
            "兑换信息",
            color = colors.textPrimary,
            style = app.theme.AppTheme.type.subtitle
        )
        // The brand name sits in the label, so the value is just the compact number, or a dash
        // while the balance is unknown.
        KeyValueRow(
            "可用${app.config.AppConfig.brandName}",
            if (!state.balanceKnown) "—" else formatCompactInt(state.balance)
        )
        // A non-null balance error means the balance could not be loaded
        if (state.balanceLoadFailed != null) {
            noticeBar("余额加载失败，重新加载后再确认兑换。")
            Spacer(Modifier.height(app.theme.AppTheme.dimens.spacing32Alt))
            RenderBlockButton(
                "重新加载余额", style = app.ui.components.ButtonStyle.Ghost,
                onClick = onReload,
                enabled = !state.loading
            )
        }
        KeyValueRow("商品类型", if (product.isVirtual) "虚拟好物" else "实物好物")
        // Skipped for an empty list; otherwise names are joined with the Chinese enumeration
        // comma, so two provinces give "A、B".
        if (product.blockedProvinces.isNotEmpty()) {
            KeyValueRow("不发货地区", product.blockedProvinces.joinToString("、"))
        }
    }
}
