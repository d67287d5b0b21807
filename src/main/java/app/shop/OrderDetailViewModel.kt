/*
 * Holds one order's detail state, keyed by the order number given at construction, and loads it on
 * creation. Cancelling and confirming receipt both go through runAction. It sets busy and awaits
 * the service call. On success it replaces the order with the one returned and shows a fixed
 * message. On failure it keeps the old order and shows the mapped error. Loads report failures in
 * error, while actions use message.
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
import app.config.AppConfig
import app.model.ShopOrder
import kotlinx.coroutines.launch

class OrderDetailViewModel(
    private val container: SdkHost,
    private val orderNo: String,
) : ViewModel() {
    var state by mutableStateOf(ShopOrderDetailState())
        private set

    init {
        loadOrder()
    }

    fun loadOrder() {
        // loading goes back to true on every reload, but the old order stays in state until the
        // result replaces it.
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            state = when (val result = container.profileService.getOrder(orderNo)) {
                is Result.Success -> state.copy(loading = false, order = result.value, error = null)
                is Result.Failure -> state.copy(loading = false, error = ErrorMapper.map(result.error))
            }
        }
    }

    fun cancelOrder() {
        // The message is built when cancelOrder is called, reading the brand name from the global
        // config.
        runAction("订单已取消，${AppConfig.instance.brandName}已退回余额") {
            container.profileService.cancelOrder(orderNo)
        }
    }

    fun confirmReceipt() {
        runAction("已确认收货") {
            container.profileService.completeOrder(orderNo)
        }
    }

    fun dismissError() {
        // Clears message only; an error from a failed load is left as is.
        state = state.copy(message = null)
    }

    // Runs an order action and shows the given message once it succeeds
    fun runAction(message: String, action: suspend () -> Result<ShopOrder>) {
        state = state.copy(busy = true)
        viewModelScope.launch {
            state = when (val result = action()) {
                is Result.Success -> state.copy(
                    busy = false,
                    order = result.value,
                    message = message,
                )
                is Result.Failure -> state.copy(
                    busy = false,
                    message = ErrorMapper.map(result.error),
                )
            }
        }
    }

}

// The names the order detail screen calls these actions by.
fun OrderDetailViewModel.load() = loadOrder()
fun OrderDetailViewModel.cancel() = cancelOrder()
fun OrderDetailViewModel.complete() = confirmReceipt()
fun OrderDetailViewModel.consumeMessage() = dismissError()

/** A realtime push reloads the order, so a status the server changed shows at once. */
fun OrderDetailViewModel.closeScreen() = loadOrder()
