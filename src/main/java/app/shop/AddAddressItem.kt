/*
 * Shows the add-address block button in a lazy list item. The top-level function takes the
 * caller's onClick. The class instead uses a handler that clears the shared selected-address state
 * and then raises the editor flag.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.Address
import app.ui.components.RenderBlockButton

private class AddAddressItem(
    val selectedAddress: MutableState<Address?>,
    val editorVisible: MutableState<Boolean>,
) {
    private fun clearAddressAndShow(
        selectedAddress: MutableState<Address?>,
        editorVisible: MutableState<Boolean>,
    ) {
        // Passes null before showing the editor, so the editor opens with no address preselected.
        setOrder(selectedAddress, null)
        updateState(editorVisible, true)
    }

    @Composable
    fun LazyItemScope.Content() {
        RenderBlockButton("新增收货地址", { clearAddressAndShow(selectedAddress, editorVisible) })
    }
}

@Composable
internal fun LazyItemScope.AddAddressItem(onClick: () -> Unit) {
    RenderBlockButton("新增收货地址", onClick)
}
