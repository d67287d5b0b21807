/*
 * Lays out a product card's text: a title of up to two lines and, below it, the coin price
 * followed by the brand name. The compact flag picks tighter padding, a smaller gap and different
 * text styles throughout. The top-level function reorders its arguments into the class and applies
 * the caller's modifier before the padding.
 */
package app.shop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.model.ShopProduct
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.ConfiguredText
import app.ui.components.formatCompactInt

private class ProductCardInfo(
    val product: ShopProduct,
    val compact: Boolean,
    val colors: AppColors,
) {
    @Composable
    fun Content(modifier: Modifier) {
        // Compact cards pad 12 dp sideways and 6 dp vertically. Full cards use 14 dp on all sides.
        Column(
            modifier = modifier.padding(
                horizontal = if (compact) 12.dp else 14.dp,
                vertical = if (compact) 6.dp else 14.dp,
            ),
        ) {
            ConfiguredText(
                product.title,
                color = colors.titleColor,
                style = if (compact) {
                    AppTheme.type.titleStyle.copy(fontWeight = FontWeight.SemiBold)
                } else {
                    AppTheme.type.bodyStyle
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The gap between title and price is 4 dp when compact and 10 dp otherwise.
            Spacer(Modifier.height(if (compact) 4.dp else 10.dp))
            // Bottom alignment lines up the baseline area of the larger price text with the
            // smaller brand text.
            Row(verticalAlignment = Alignment.Bottom) {
                ConfiguredText(
                    text = formatCompactInt(product.coinPrice),
                    color = colors.valueText,
                    style = if (compact) AppTheme.type.bodyStyle else AppTheme.type.secondaryStyle,
                )
                ConfiguredText(
                    " ${AppConfig.brandName}",
                    color = colors.subtitle,
                    style = AppTheme.type.smallStyle,
                )
            }
        }
    }
}

@Composable
internal fun ProductCardInfo(compact: Boolean, product: ShopProduct, colors: AppColors, modifier: Modifier) =
    ProductCardInfo(product, compact, colors).Content(modifier)
