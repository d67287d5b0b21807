/*
 * Passes the product, the state's address list and selected address id, and both callbacks
 * straight to ShopItemList inside a column.
 */
package app.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class ProductSummaryContent(
    private val product: app.model.ShopProduct,
    private val state: ShopProductState,
    private val onSelect: (Long) -> Unit,
    private val onAction: () -> Unit
) {
    @Composable
    fun ColumnScope.renderContent() {
        ShopItemList(
            product, state.addresses, state.selectedAddressId, onSelect, onAction
        )
    }
}
