/*
 * Detail screen state starts as loading, with no order, flags or messages.
 */
package app.shop

import app.model.ShopOrder

data class ShopOrderDetailState(
    val loading: Boolean = true,
    val order: ShopOrder? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
