/*
 * Immutable snapshot of order-list loading: load flags, the chosen filter index, accumulated
 * items, paging cursor, and separate whole-list and next-page errors.
 */
package app.shop

import app.model.ShopOrder

data class ShopOrdersState(
    val filterKeys: Set<String> = emptySet(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val filterIndex: Int = 0,
    val items: List<ShopOrder> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val pageError: String? = null,
)
