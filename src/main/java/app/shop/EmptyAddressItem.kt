/*
 * Shows the empty-state prompt that appears when no shipping address exists, with an action that
 * starts adding one. The top-level function takes the caller's onAdd. The class wires the action
 * to the shared selected-address and editor-visibility states.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.Address
import app.ui.components.EmptyState

private class EmptyAddressItem(
    val selectedAddress: MutableState<Address?>,
    val editorVisible: MutableState<Boolean>,
) {
    private fun clearAddressAndShow(
        selectedAddress: MutableState<Address?>,
        editorVisible: MutableState<Boolean>,
    ) {
        // Clearing first and then passing true to updateState matches the add-address button, so
        // both entry points open the editor in the same blank state.
        setOrder(selectedAddress, null)
        updateState(editorVisible, true)
    }

    @Composable
    fun LazyItemScope.Content() {
        EmptyState(
            title = "还没有收货地址",
            message = "兑换实物商品前需要先填写收货地址",
            actionLabel = "新增收货地址",
            onAction = { clearAddressAndShow(selectedAddress, editorVisible) },
        )
    }
}

/**
 * Here the action is left entirely to onAdd, with no shared state touched.
 */
@Composable
internal fun LazyItemScope.EmptyAddressItem(onAdd: () -> Unit) {
    EmptyState(
        title = "还没有收货地址",
        description = "兑换实物商品前需要先填写收货地址",
        actionLabel = "新增收货地址",
        onAction = onAdd,
    )
}
