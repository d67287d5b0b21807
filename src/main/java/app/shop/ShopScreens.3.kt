package app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.format.DateFormatter
import app.model.Address
import app.model.ShopOrder
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.appDivider
import app.ui.components.coinDetailsModifier
import app.ui.components.formatCompactInt
import app.ui.components.formatInt
import app.ui.components.stateChip

@Composable
internal fun ShopOrderRow(
    order: ShopOrder,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    // The whole card is the tap target; its elements have no click handlers of their own.
    AppCard(
        onClick = onClick,
        test = "shop-screens.shop-order-row.card"
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            ConfiguredText(
                text = DateFormatter.formatDateTime(order.createdAt),
                modifier = Modifier.weight(1f),
                style = AppTheme.type.body,
                color = colors.textPrimary
            )
            stateChip(
                order.statusLabel,
                textStyle = createTextStyle(order.statusCode),
                type = "shop-screens.shop-order-row.tag"
            )
        }
        Spacer(Modifier.height(Dimens.spacing10))

        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProductImage(order.product.imageUrl, 64.dp)
            // Weight 1 lets the name column take only the width left between the fixed 64dp image
            // and the amount column. A long name then wraps and ellipsizes instead of pushing the
            // amount off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Capped at two lines so long product names don't stretch the row height.
                ConfiguredText(
                    order.product.name,
                    style = AppTheme.type.bodyStrong.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                ConfiguredText(
                    "共 ${order.quantity} 件 · ${if (order.product.isVirtual) "虚拟" else "实物"}",
                    style = AppTheme.type.body,
                    color = colors.textSecondary
                )

            }
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End
            ) {
                // The visible amount is compact, but the content description uses formatInt so
                // screen readers announce the full coin count with the brand name.
                ConfiguredText(
                    formatCompactInt(order.coinAmount),
                    modifier = coinDetailsModifier(
                        Modifier,
                        contentDescription = "${formatInt(order.coinAmount)} ${AppConfig.brandName}"
                    ),
                    style = AppTheme.type.title.copy(fontWeight = FontWeight.Bold),
                    color = colors.accent
                )
                ConfiguredText(
                    AppConfig.brandName.toString(),
                    style = AppTheme.type.caption,
                    color = colors.textSecondary
                )
            }
        }

        Spacer(Modifier.height(Dimens.spacing10))
        appDivider()
        Spacer(Modifier.height(Dimens.spacing8))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The total uses the same compact format as the amount above.
            ConfiguredText(
                "合计 ${
                    formatCompactInt(
                        order.coinAmount
                    )
                } ${AppConfig.brandName}", style = AppTheme.type.body, color = colors.textSecondary,
                modifier = Modifier.weight(1f)
            )
            ConfiguredText(
                "查看详情", style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                color = colors.link
            )
            // This icon is decorative; the text beside it already says what the tap does.
            ConfiguredIcon(
                icon = AppIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(Dimens.spacing18Alt),
                tint = colors.link
            )
        }
    }
}


/** current_state **/
private fun readState(property1: MutableState<String>): String {
    return getStateValue(property1)
}

/** 变更state **/
private inline fun writeState(property2: MutableState<String>, arg: String) {
    property2.value = arg
}

/** 更新state **/
private inline fun updateState(property2: MutableState<String>, arg: String) {
    setStateValue(property2, arg)
}

private fun createCheckedState(address: Address?): MutableState<Boolean> {
    // The safe call makes this Boolean?, so a null address or null flag both start unchecked.
    return mutableStateOf(address?.isDefault == true)
}
