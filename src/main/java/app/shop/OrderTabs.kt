package app.shop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.FilterRow

internal class OrderTabs(private val state: ShopOrdersState,
    private val onSelect: (Int) -> Unit) {
    @Composable
    fun LazyItemScope.Tabs() {
        // Indices of the tabs whose status is among the state's filter keys
        val matchingIndices = OrderFilters.indices.filter { index -> OrderFilters[index].status in state.filterKeys }
        // Labels and markedIndices both use OrderFilters positions, so marks line up with their
        // labels; the active tab comes from state.filterIndex.
        FilterRow(
            options = (OrderFilters.map { tab -> tab.label }),
            selectedIndex = (state.filterIndex),
            onSelect = onSelect,
            modifier = Modifier.fillMaxWidth(), visible = matchingIndices,
        )
    }
}
