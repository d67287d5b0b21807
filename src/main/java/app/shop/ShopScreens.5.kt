package app.shop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.Product
import app.theme.AppTheme
import app.ui.components.AppCard

@Composable
fun ShopProductCard(
    product: Product,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isHorizontal: Boolean = false,
    isCompact: Boolean = false,
) {
    val colors = AppTheme.colors
    AppCard(
        modifier = modifier,
        onClick = onClick,
        contentPadding = PaddingValues(0.dp),
        interactionId = "shop-screens.shop-product-card.card",
    ) {
        if (isHorizontal) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProductCardImage(isHorizontal, product, isCompact, colors)
                // weight(1f) gives the info whatever width the image leaves over in the row.
                ProductCardInfo(isCompact, product, colors, Modifier.weight(1f))
            }
        } else {
            ProductCardImage(isHorizontal, product, isCompact, colors)
            ProductCardInfo(isCompact, product, colors, Modifier.fillMaxWidth())
        }
    }
}
