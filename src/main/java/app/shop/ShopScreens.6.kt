package app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.model.Address
import app.theme.AppTheme
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ErrorState
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.SkeletonStyle
import app.ui.components.confirmDialog
import app.ui.components.listKey
import app.ui.components.pageWidth

@Composable
fun ShopAddressesScreen(
    state: ShopAddressesState, onBack: () -> Unit, onRefresh: () -> Unit, onRetry: () -> Unit, onSave: (Address?, String, String, String, String, String, String, Boolean) -> Unit, onDelete: (Address) -> Unit, onConsumeMessage: () -> Unit, onOpenOrder: ((Address) -> Unit)? = null,
) {
    AppTheme.colors
    val host = LocalAppMessage.current
    // Null means the editor creates a new address rather than editing one.
    val selected = remember { mutableStateOf<Address?>(null) }
    val dialog = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<Address?>(null) }

    // Each message is shown once and then consumed; the resulting null relaunch does nothing.
    LaunchedEffect(state.message) {
        state.message?.let {
            host.show(it)
            onConsumeMessage()
        }
    }
    // Closes the editor after a save or delete completes. The zero check keeps the first
    // composition, where both ticks are still zero, from doing anything.
    LaunchedEffect(state.savedTick, state.deletedTick) {
        if (state.savedTick > 0 || state.deletedTick > 0) dialog.value = false
    }

    // Emitted before the early return below so the delete confirmation still shows on top of the
    // open editor.
    pendingDelete.value?.let { address ->
        confirmDialog(
            title = "删除地址",
            message = "删除「${address.receiver}」这条收货地址？删除后不可恢复。",
            onConfirm = {
                onDelete(address)
                pendingDelete.value = null
            },
            onDismiss = { if (!state.submitting) pendingDelete.value = null },
            confirmText = "删除",
            destructive = true,
            loading = state.submitting
        )
    }

    // While the editor is open it replaces the whole list screen.
    if (dialog.value) {
        // The currently selected address is passed to the save callback, so a null selection saves
        // as a new record.
        ShopAddressScreen(
            address = selected.value,
            submitting = state.submitting,
            onBack = { if (!state.submitting) dialog.value = false },
            onSave = { receiver, phone, province, city, district, detail, isDefault ->
                onSave(selected.value, receiver, phone, province, city, district, detail, isDefault)
            },
            onDelete = if (selected.value != null) {
                { pendingDelete.value = selected.value }
            } else {
                null
            },
            onSelect = onOpenOrder
        )
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.Transparent), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AppNavBar(
            title = "收货地址",
            onBack = onBack,
            testTag = "shop-screens.shop-addresses-screen.header",
            actions = {
                AppIconButton(
                    icon = AppIcons.Add,
                    contentDescription = "新增收货地址",
                    onClick = {
                        selected.value = null
                        dialog.value = true
                    }
                )
            }
        )
        RefreshBox(refreshing = state.refreshing, onRefresh = onRefresh) {
            // The skeleton shows only on a first load with no items. A reload with cached items
            // keeps the list visible.
            if (state.loading && state.items.isEmpty()) {
                PageSkeleton(
                    SkeletonStyle.Record,
                    Modifier.pageWidth().padding(
                        start = AppTheme.spacing.pageStart,
                        end = AppTheme.spacing.pageEnd,
                        top = AppTheme.spacing.pageTop,
                        bottom = AppTheme.spacing.pageTop
                    )
                )
            } else if (state.error != null && state.items.isEmpty()) {
                ScrollColumn {
                    ErrorState(message = state.error, onRetry = onRetry)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.pageWidth().fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = AppTheme.spacing.pageStart,
                        end = AppTheme.spacing.pageEnd,
                        top = AppTheme.spacing.pageTop,
                        bottom = AppTheme.spacing.pageBottom
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.itemGap)
                ) {
                    if (state.items.isEmpty()) {
                        item {
                            EmptyAddressItem(onAdd = {
                                selected.value = null
                                dialog.value = true
                            })
                        }
                    } else {
                        itemsIndexed(state.items, key = { index, address -> listKey(address.id, index) }) { _, address ->
                            AddressListItem(address = address, onEdit = {
                                selected.value = address
                                dialog.value = true
                            })
                        }
                        // A fixed key keeps this trailing item separate from the keys of the
                        // address rows.
                        item(key = "add-address") {
                            AddAddressItem(onClick = {
                                selected.value = null
                                dialog.value = true
                            })
                        }
                    }
                }
            }
        }
    }
}
