/*
 * Draws the order at one list position as a card, and passes that order's orderNo to onSelect when
 * the card is tapped.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.model.ShopOrder

class IndexedItemContent(private val orders: List<ShopOrder>,
    private val onSelect: (String) -> Unit) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must be a valid position in orders, or this throws IndexOutOfBoundsException.
        val order = orders[index]
        itemCard(
            item = (order),
            onClick = { onSelect(order.orderNo) },
        )
    }
}
