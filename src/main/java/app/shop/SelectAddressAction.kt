/*
 * Stores one address into the shared selected-address state through setOrder, then sets the editor
 * flag to true.
 */
package app.shop

import androidx.compose.runtime.MutableState
import app.model.Address

private class SelectAddressAction(
    val address: Address,
    val selectedAddress: MutableState<Address?>,
    val editorVisible: MutableState<Boolean>,
) {
    fun selectAddress() {
        setOrder(selectedAddress, address)
        updateState(editorVisible, true)
    }
}
