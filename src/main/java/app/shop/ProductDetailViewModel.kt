/*
 * Backs a product detail screen that loads the product, addresses, wallet balance and an optional
 * native ad, and places exchange orders. The four loads run side by side, and each one merges only
 * its own fields into the current uiState when it finishes. An exchange request is saved to the
 * shop cache before it is sent, so a retry reuses the same idempotency key. The saved request is
 * cleared after success or a clear failure and kept when the outcome is uncertain.
 */
package app.shop

import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.AdSlotType
import app.model.AdState
import app.model.toAdState
import app.api.ErrorMapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID
import app.bootstrap.SdkHost
import app.bootstrap.Result

/** State and actions for a shop product's detail screen; an unsent exchange request is kept in the shop cache so it can be retried. */
internal class ProductDetailViewModel(
    private val container: SdkHost,
    private val productId: String,
) : ViewModel() {
    private val userId = container.shopCache.userId
    /**
     * A pending request left from an earlier attempt by the same user is picked up here, and null
     * means there is none.
     */
    private var pendingOrder = container.shopCache.findPendingOrder(productId, userId)
    private var job: Job? = null
    /**
     * The quantity starts from the pending request, or 1, so a retry shows what was first asked
     * for.
     */
    var uiState by mutableStateOf(
        ShopProductState(
            quantity = pendingOrder?.optInt("quantity", 1) ?: 1,
            balanceKnown = false,
            hasPendingRetry = pendingOrder != null
        )
    )
        private set

    init { refresh() }

    fun refresh() = loadShopDetail(showLoading = true)

    fun refreshQuietly() = loadShopDetail(showLoading = false)

    /**
     * Each call cancels the previous load. The loads copy from uiState only when they complete, so
     * a fast one is not overwritten by a slow one.
     */
    fun loadShopDetail(showLoading: Boolean) {
        job?.cancel()
        if (showLoading) uiState = uiState.copy(loading = true, loadError = null)
        job = viewModelScope.launch {
            coroutineScope {
                launch {
                    // On failure the error is shown only if no product is loaded yet, so a failed
                    // quiet refresh keeps the shown product.
                    when (val r = container.shopService.getProduct(productId)) {
                        is Result.Success -> applyUiState(uiState.copy(loading = false, product = r.value, loadError = null))
                        is Result.Failure -> applyUiState(uiState.copy(loading = false, loadError = if (uiState.product == null) ErrorMapper.map(r.error) else uiState.loadError))
                    }
                }
                launch {
                    when (val r = container.shopService.listAddresses()) {
                        is Result.Success -> {
                            val current = uiState.selectedAddress?.id
                            // The current selection is kept by id, otherwise the default address
                            // is used, otherwise index 0. For [A, B(default)] with nothing
                            // selected this gives 1, and an empty list gives 0.
                            val idx = r.value.indexOfFirst { it.id == current }.let { found ->
                                if (found >= 0) found else r.value.indexOfFirst { it.isDefault }.coerceAtLeast(0)
                            }
                            applyUiState(uiState.copy(addresses = r.value, selectedIndex = idx))
                        }
                        is Result.Failure -> Unit
                    }
                }
                launch {
                    // On failure the last known balance stays, and balanceKnown, once true, never
                    // goes back to false.
                    val r = container.wallet.fetchSnapshot()
                    applyUiState(uiState.copy(
                        balance = (r as? Result.Success)?.value?.balance ?: uiState.balance,
                        balanceKnown = r is Result.Success || uiState.balanceKnown,
                        balanceError = (r as? Result.Failure)?.let { ErrorMapper.map(it.error) }
                    ))
                }
                launch {
                    // If the config fails to load, nativeAd keeps whatever it was before.
                    val cfg = (container.adsRepository.loadConfig() as? Result.Success)?.value ?: return@launch
                    val ad = if (cfg.isAdsDisabled) {
                        AdState.AdIdle
                    } else {
                        val me = (container.userService.fetchMe() as? Result.Success)?.value
                        // No profile means no slot, which adStateOf maps to a state without an ad
                        val slot = me?.let {
                            cfg.filterSlotsByType(AdSlotType.NATIVE).firstOrNull()
                        }
                        slot.toAdState()
                    }
                    applyUiState(uiState.copy(nativeAd = ad))
                }
            }
        }
    }

    fun changeQuantity(delta: Int) {
        if (uiState.submitting || uiState.loading) return
        // The quantity is clamped to 1..99, so 99 plus 1 stays 99 and no state write happens.
        val next = (uiState.quantity + delta).coerceIn(1, 99)
        if (next != uiState.quantity) uiState = uiState.copy(quantity = next)
    }

    fun selectAddress(index: Int) {
        if (uiState.submitting || uiState.loading) return
        // The index is stored as given, with no range check here.
        uiState = uiState.copy(selectedIndex = index)
    }

    fun clearMessage() { uiState = uiState.copy(message = null) }
    fun clearPrompt() { uiState = uiState.copy(bindPrompt = false, result = null) }
    fun clearResult() { uiState = uiState.copy(result = null) }

    fun submitExchange() {
        val current = uiState
        if (current.submitting) return
        // The request is refused if the cached user has changed since this screen was built.
        if (userId == null || container.shopCache.userId != userId) {
            uiState = uiState.copy(message = "账户已变化，请返回后重新打开商品")
            return
        }
        val order = pendingOrder ?: run {
            // If another path stored a pending request meanwhile, it is adopted and shown for
            // retry instead of being sent. The user must submit again.
            val existing = container.shopCache.findPendingOrder(productId, userId)
            if (existing != null) {
                pendingOrder = existing
                uiState = uiState.copy(hasPendingRetry = true, quantity = existing.getInt("quantity"))
                return
            }
            if (!uiState.canSubmit) return
            val product = uiState.product ?: return
            val requestBody = JSONObject()
                .put("quantity", uiState.quantity)
                .put("address_id", if (product.isVirtual) JSONObject.NULL else uiState.selectedAddress?.id)
                .put("idempotency_key", UUID.randomUUID().toString())
            // The request is persisted before sending, and if that fails nothing is sent.
            if (!container.shopCache.savePendingOrder(productId, userId, requestBody)) {
                uiState = uiState.copy(message = "无法保存本次兑换请求，请稍后重试")
                return
            }
            pendingOrder = requestBody
            requestBody
        }
        uiState = uiState.copy(submitting = true)
        viewModelScope.launch {
            when (val r = container.shopService.placeOrder(
                productId,
                order.getInt("quantity"),
                if (order.isNull("address_id")) null else order.optString("address_id"),
                order.getString("idempotency_key")
            )) {
                is Result.Success -> {
                    pendingOrder = null
                    // On success the request is dropped from both memory and the cache.
                    container.shopCache.savePendingOrder(productId, userId, null)
                    applyUiState(uiState.copy(submitting = false, message = "兑换成功，可在「我的订单」查看进度", hasPendingRetry = false, result = r.value.orderNo))
                }
                is Result.Failure -> {
                    // This code sets bindPrompt instead of an error message.
                    val bind = r.error.code == 20011
                    // Keep the saved request for a retry when the outcome is uncertain
                    val keepPending = uiState.loading ||
                        r.error.code < 0 ||
                        (r.error.status ?: 0) >= 500
                    if (!keepPending) {
                        pendingOrder = null
                        container.shopCache.savePendingOrder(productId, userId, null)
                    }
                    applyUiState(uiState.copy(
                        submitting = false,
                        bindPrompt = bind,
                        message = if (!bind) ErrorMapper.map(r.error) else null,
                        hasPendingRetry = keepPending
                    ))
                }
            }
        }
    }

    fun showNativeAd(host: ViewGroup) {
        // This works only while an ad is loaded. The slot is tagged with the scene, and any result
        // other than AdLoaded resets the ad to AdIdle.
        val slot = (uiState.nativeAd as? AdState.AdLoaded)?.slot ?: return
        viewModelScope.launch {
            val shown = container.rewardFlow.showRewardedAd(slot.copy(scene = "shop_detail"), host)
            if (shown !is AdState.AdLoaded) applyUiState(uiState.copy(nativeAd = AdState.AdIdle))
        }
    }

    // The names the product route calls these actions by.
    val state: ShopProductState get() = uiState
    fun load() = refresh()
    fun exchange() = submitExchange()
    fun dismissBindPrompt() = clearPrompt()
    fun showNative(host: ViewGroup) = showNativeAd(host)

    /**
     * All coroutine results assign state through here.
     */
    private fun applyUiState(state: ShopProductState) {
        uiState = state
    }
}
