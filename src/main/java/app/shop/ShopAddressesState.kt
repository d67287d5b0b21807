/*
 * An immutable snapshot of an address list's loading, refresh, submission, error and message
 * state.
 */
package app.shop

/**
 * The defaults describe the first load in progress, with no items yet.
 */
data class ShopAddressesState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val items: List<ShopAddress> = emptyList(),
    val error: String? = null,
    val submitting: Boolean = false,
    val message: String? = null,
    val savedTick: Int = 0,
    val deletedTick: Int = 0
)
