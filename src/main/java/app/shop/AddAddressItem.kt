package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.ShopAddress as Address
import app.ui.components.RenderBlockButton

internal class AddAddressItem(
    val selectedAddress: MutableState<Address?>,
    val editorVisible: MutableState<Boolean>,
) {
    /**
     * Same as EmptyAddressItem's handler: setOrder with null, then updateState with true.
     */
    private fun clearAddressAndShow(
        selectedAddress: MutableState<Address?>,
        editorVisible: MutableState<Boolean>,
    ) {
        selectedAddress.value = null
        editorVisible.value = true
    }

    @Composable
    fun LazyItemScope.Content() {
        // This button is a list item, so it takes part in the lazy list's layout.
        RenderBlockButton("新增收货地址", { clearAddressAndShow(selectedAddress, editorVisible) })
    }
}
