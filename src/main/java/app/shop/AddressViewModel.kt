/*
 * Holds the address screen's state as one Compose-observable value and drives it from the profile
 * service. Each operation first sets a flag synchronously, then launches a coroutine in the view
 * model's scope that awaits the service Result and replaces the state with a copy. Saves and
 * deletes report through message and bump a tick counter. They then reload the list whether they
 * succeeded or not. Extension functions at the end expose the same operations under other names.
 */
package app.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.Address
import kotlinx.coroutines.launch
import org.json.JSONObject

class AddressViewModel(private val container: SdkHost) : ViewModel() {
    /**
     * Only this class assigns it, and each new copy notifies Compose readers.
     */
    var state by mutableStateOf(ShopAddressesState())
        private set

    init {
        loadAddresses()
    }

    fun loadAddresses() {
        // Clears only error, so items stay visible and a message set by a save or delete survives
        // the reload that follows it.
        state = state.copy(error = null)
        viewModelScope.launch {
            // On failure items keep their previous value, so the last list stays on screen.
            state = when (val result = container.profileService.listAddresses()) {
                is Result.Success -> state.copy(
                    loading = false,
                    refreshing = false,
                    items = result.value,
                    error = null,
                )
                is Result.Failure -> state.copy(
                    loading = false,
                    refreshing = false,
                    error = ErrorMapper.map(result.error),
                )
            }
        }
    }

    fun showAddForm() {
        // refreshing stays true until loadAddresses writes its result.
        state = state.copy(refreshing = true)
                loadAddresses()
    }

    fun saveAddress(
        editing: Address?,
        receiver: String,
        phone: String,
        province: String,
        city: String,
        district: String,
        detail: String,
        isDefault: Boolean,
    ) {
        state = state.copy(submitting = true)
        viewModelScope.launch {
            // Each text field is trimmed, and is_default is sent as a JSON boolean.
            val body = JSONObject()
                .put("receiver", receiver.trim())
                .put("phone", phone.trim())
                .put("province", province.trim())
                .put("city", city.trim())
                .put("district", district.trim())
                .put("detail", detail.trim())
                .put("is_default", isDefault)
            // An existing address is updated, otherwise a new one is created
            val result = if (editing != null) {
                container.profileService.updateAddress(editing.id, body)
            } else {
                container.profileService.createAddress(body)
            }
            // savedTick goes up on each successful save, e.g. 2 becomes 3, so two saves in a row
            // still give distinct states even with the same message.
            state = when (result) {
                is Result.Success -> state.copy(
                    submitting = false,
                    message = "地址已保存",
                    savedTick = state.savedTick + 1,
                )
                is Result.Failure -> state.copy(
                    submitting = false,
                    message = ErrorMapper.map(result.error),
                )
            }
            // Runs after either outcome and launches its own coroutine.
            loadAddresses()
        }
    }

    fun deleteAddress(address: Address) {
        state = state.copy(submitting = true)
        viewModelScope.launch {
            state = when (val result = container.profileService.deleteAddress(address.id)) {
                is Result.Success -> state.copy(
                    submitting = false,
                    message = "地址已删除",
                    deletedTick = state.deletedTick + 1,
                )
                is Result.Failure -> state.copy(
                    submitting = false,
                    message = ErrorMapper.map(result.error),
                )
            }
            loadAddresses()
        }
    }

    fun clearMessage() {
        state = state.copy(message = null)
    }

}

// The names the address screen calls these by.
val AddressViewModel.uiState: ShopAddressesState get() = state
/**
 * refresh maps to showAddForm, which sets refreshing and then reloads.
 */
fun AddressViewModel.refresh() = showAddForm()
fun AddressViewModel.load() = loadAddresses()
fun AddressViewModel.save(
    editing: app.model.ShopAddress?,
    receiver: String,
    phone: String,
    province: String,
    city: String,
    district: String,
    detail: String,
    isDefault: Boolean,
) = saveAddress(editing, receiver, phone, province, city, district, detail, isDefault)
fun AddressViewModel.delete(address: app.model.ShopAddress) = deleteAddress(address)
fun AddressViewModel.consumeMessage() = clearMessage()
