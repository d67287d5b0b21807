/*
 * Draws a product cover image with a type badge over its top-left corner. The class holds the
 * product, the layout mode and the colours. The top-level function derives dimming from the
 * product's soldOut flag, so sold-out items appear dimmed without the caller asking.
 */
package app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.ShopProduct
import app.theme.AppColors
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ConfiguredText

private class ProductCardImage(
    val product: ShopProduct,
    val compact: Boolean,
    val dimmed: Boolean,
    val colors: AppColors,
) {
    @Composable
    fun Content() {
        // Compact cards use a fixed 96 dp square. Full cards take the whole width with aspect
        // ratio 1, so a 300 dp wide card gets a 300 dp tall image.
        val imageBase =
            if (compact) {
                Modifier
                    .size(96.dp)
            } else {
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
            }
        // The Box stacks its children, so the badge declared after the image is drawn on top of
        // it.
        Box(imageBase) {
            ShopProductImage(
                source = product.cover,
                modifier = Modifier.fillMaxSize(),
                dark = true,
                dimmed = dimmed,
            )
            // The first padding offsets the badge 8 dp from the corner. The background sits at 88
            // percent opacity. The second padding adds 6 by 2 dp inside the rounded pill.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(colors.background.copy(alpha = 0.88f), RoundedCornerShape(Dimens.spacing5))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // maxLines = 1 keeps a long type label from wrapping over the image.
                ConfiguredText(
                    product.productTypeLabel,
                    color = colors.textColor,
                    style = AppTheme.type.labelStyle,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * dimmed is product.soldOut, so it cannot be set by the caller.
 */
@Composable
internal fun ProductCardImage(isHorizontal: Boolean, product: ShopProduct, compact: Boolean, colors: AppColors) =
    ProductCardImage(product, compact, product.soldOut, colors).Content()
