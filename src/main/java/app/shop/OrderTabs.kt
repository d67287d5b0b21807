/*
 * Draws the order status tabs as one filter row whose labels come from orderTabs in order, with
 * state.filterIndex as the active tab; taps are passed to onSelect as tab indices.
 */
package app.shop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.filterRow

class OrderTabsItem(private val state: ShopOrdersState,
    private val onSelect: (Int) -> Unit) {
    @Composable
    fun LazyItemScope.Tabs() {
        // Indices of the tabs whose status is among the state's filter keys
        val matchingIndices = orderTabs.indices.filter { index -> orderTabs[index].status in state.filterKeys }
        // If only tabs 0 and 2 have a status in filterKeys, markedIndices is [0, 2], in the same
        // order as orderTabs.
        filterRow(
            items = (orderTabs.map { tab -> tab.label }),
            activeIndex = (state.filterIndex),
            onSelect = onSelect,
            modifier = Modifier.fillMaxWidth(), markedIndices = matchingIndices,
        )
    }
}
