/*
 * Renders one address row of a lazy list by index, and wires its click to select that address
 * through the two shared mutable states.
 */
package app.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class IndexedItemContent(
    private val addresses: kotlin.collections.List<app.model.ShopAddress>,
    private val selectedAddressState: androidx.compose.runtime.MutableState<Long?>,
    private val flagState: androidx.compose.runtime.MutableState<String?>
) {
    @Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke(index: Int) {
        // An index outside addresses throws here.
        val address = addresses[index]
        // Keyed on address, so the lambda is reused across recompositions until the address at
        // this index changes.
        val clickAction = remember(address) {
            val selectAction: () -> Unit = {
                selectAddress(address.id, selectedAddressState, flagState)
            }
            selectAction
        }
        ShopOrderSummary(
            address = address,
            onClick = clickAction
        )
    }
}
