/*
 * Renders the amount details of a shop exchange in a column: a header with the product, price and
 * quantity, checkout content, the cost and balance rows, and a reload action when the balance
 * failed to load. The callbacks are only passed on, never called here.
 */
package app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.components.ConfiguredText
import app.ui.components.IconTile
import app.ui.components.KeyValueRow
import app.ui.components.RenderBlockButton
import app.ui.components.formatInt
import app.ui.components.formatLong
import app.ui.components.noticeBar

internal class AmountDetailContent(
    private val state: ShopProductState,
    private val onSelect: (Long) -> Unit,
    private val onReload: () -> Unit,
    private val product: app.model.ShopProduct
) {
    /**
     * As a ColumnScope extension declared inside the class, it can only be called with both
     * receivers in scope, e.g. with(content) { renderContent() } inside a Column.
     */
    @Composable
    fun ColumnScope.renderContent() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(app.theme.Dimens.spacing12)
        ) {
            IconTile(app.ui.components.AppIcons.bag)
            // Weight 1 gives the text column all the width the Row leaves after the icon tile and
            // its spacing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ConfiguredText(product.title, color = app.theme.AppTheme.colors.textPrimary, style = app.theme.AppTheme.type.subtitle)
                // The price here is compact-formatted, unlike the cost row below.
                ConfiguredText(
                    "${app.ui.components.formatCompactInt(product.coinPrice)} ${app.config.AppConfig.brandName} · 数量 ${state.quantity}",
                    color = app.theme.AppTheme.colors.textSecondary,
                    style = app.theme.AppTheme.type.caption
                )
            }
        }

        Spacer(Modifier.height(app.theme.Dimens.spacing12))
        showCheckoutContent(
            state, onSelect
        )

        Spacer(Modifier.height(app.theme.Dimens.spacing12))
        KeyValueRow("需支付",
            formatLong(state.exchangeCost) + " " + app.config.AppConfig.brandName)
        // balanceKnown and balanceLoadFailed are checked separately, so the number and the failure
        // notice below can appear together.
        KeyValueRow("可用余额",
            if (!state.balanceKnown) "—" else formatInt(state.balance) + " " + app.config.AppConfig.brandName)
        // A non-null balance error means the balance could not be loaded
        if (state.balanceLoadFailed != null) {
            noticeBar("余额加载失败，重新加载后再确认兑换。")
            Spacer(Modifier.height(app.theme.AppTheme.dimens.spacing32Alt))
            // Disabled while state.loading is true, so onReload cannot be clicked again during a
            // load.
            RenderBlockButton(
                "重新加载余额", style = app.ui.components.ButtonStyle.Ghost,
                onClick = onReload,
                enabled = !state.loading
            )
        }
    }
}
