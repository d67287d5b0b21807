package app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.model.ShopProduct
import app.theme.AppTheme
import app.theme.Dimens
import app.config.AppConfig
import app.ui.components.ConfiguredText
import app.ui.components.coinDetailsModifier
import app.ui.components.formatCompactInt
import app.ui.components.formatInt
import app.ui.components.groupDigitsInt
import coil.compose.SubcomposeAsyncImage as AsyncImage

@Composable
fun ShopProductSummary(product: ShopProduct) {
    val colors = AppTheme.colors
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The visible price is the compact form, while the modifier gets the full grouped
            // amount plus the brand name, so the exact figure stays attached to the shortened
            // text.
            ConfiguredText(
                text = product.coinPrice.formatCompactInt(),
                modifier = Modifier.coinDetailsModifier(
                    originalContent = product.coinPrice.formatInt() + " " + AppConfig.brandName
                ),
                color = colors.primaryText(),
                style = AppTheme.type.priceStyle,
            )
            // The row aligns children to the bottom, and this padding lifts the caption 3dp off
            // that shared edge.
            ConfiguredText(
                text = " ${AppConfig.brandName}",
                color = colors.secondaryText(),
                style = AppTheme.type.captionStyle,
                modifier = Modifier.padding(bottom = 3.dp),
            )
            // The weighted spacer takes the leftover width, pushing the recommended tag to the
            // row's end.
            Spacer(modifier = Modifier.weight(1f))
            if (product.isRecommended) {
                Box(
                    modifier = Modifier
                        .background(colors.tagBackground(), RoundedCornerShape(Dimens.tagCorner))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    ConfiguredText("精选", color = colors.tagText(), style = AppTheme.type.tagStyle)
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        ConfiguredText(product.title, color = colors.titleText(), style = AppTheme.type.titleStyle)
        Spacer(modifier = Modifier.height(6.dp))
        ConfiguredText(
            text = product.description,
            color = colors.secondaryText(),
            style = AppTheme.type.captionStyle,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(Dimens.spacing8))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Virtual products never show a stock count; physical ones show grouped stock instead.
            ProductTag(if (product.isVirtual) "虚拟好物" else "实物好物")
            ProductTag(
                if (product.isVirtual) "无需收货地址"
                else "库存 ${product.stock.groupDigitsInt()}",
            )
        }
    }
}

@Composable
fun ShopDetailImage(image: String) {
    val model = AppConfig.resolveUrl(image)
    val colors = AppTheme.colors
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.spacing12Third)).background(colors.surface()),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null resolved URL, loading and load failure all show the same fallback, so the box
        // looks alike in every non-loaded state.
        if (model == null) {
            ShopDetailImageFallback()
        } else {
        // FillWidth scales the image to the box width, and its height follows the image's aspect
        // ratio.
        AsyncImage(
            model = model,
            contentDescription = null,
            loading = { ShopDetailImageFallback() },
            error = { ShopDetailImageFallback() },
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
        }
    }
}
