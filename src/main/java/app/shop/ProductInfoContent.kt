/*
 * Wraps productSection for the given product so it can be rendered as a ColumnScope content block.
 */
package app.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class ProductInfoContent(
    private val product: app.model.ShopProduct
) {
    @Composable
    fun ColumnScope.renderContent() {
        productSection(product)
    }
}
