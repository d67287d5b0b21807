/*
 * Holds the state of the product order screen as one immutable snapshot. Getters derive the
 * selected address, the total coin cost, and whether an order can be placed.
 */
package app.shop

import app.model.AdState
import app.model.Address
import app.model.ShopProduct

data class ShopProductState(
    val loading: Boolean = true,
    val product: ShopProduct? = null,
    val addresses: List<Address> = emptyList(),
    /** Index into [addresses]. */
    val selectedIndex: Int = 0,
    val quantity: Int = 1,
    val balance: Int = 0,
    val balanceKnown: Boolean = true,
    val balanceError: String? = null,
    val submitting: Boolean = false,
    val hasPendingRetry: Boolean = false,
    val bindPrompt: Boolean = false,
    val nativeAd: app.model.AdState = app.model.AdState.AdIdle,
    val loadError: String? = null,
    val message: String? = null,
    val result: String? = null,
) {
    // The names the product screens read these fields by.
    val selectedAddressIndex: Int get() = selectedIndex
    val pendingOrder: Boolean get() = hasPendingRetry
    val bindRequired: Boolean get() = bindPrompt
    val error: String? get() = loadError
    val placedOrderNo: String? get() = result
    val canSubmit: Boolean get() = canPlaceOrder

    /**
     * Null when there are no addresses or when selectedIndex is out of range.
     */
    val selectedAddress: Address? get() = addresses.getOrNull(selectedAddressIndex)
    /**
     * The product is widened to Long before multiplying so the total cannot overflow Int. For
     * example, price 300 and quantity 3 give 900. A missing product counts as 0.
     */
    val totalCost: Long get() = (product?.coinPrice ?: 0).toLong() * quantity
    /**
     * False when the product is null. Virtual products skip the address and stock checks.
     */
    val canPlaceOrder: Boolean
        get() = product?.let { item ->
            // 商品和余额任一未加载完成时都禁用提交。
            !loading && error == null && (balanceKnown && balanceError == null) && !pendingOrder && !submitting && quantity in 1..99 &&
                balance.toLong() >= totalCost && (item.isVirtual || (selectedAddress != null && item.stock >= quantity))
        } == true
}
