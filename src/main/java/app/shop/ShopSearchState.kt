/*
 * Immutable snapshot of the shop search screen, replaced as a whole through copy on each change.
 */
package app.shop

import app.model.ShopCategory
import app.model.ShopProduct

/**
 * submittedKeyword defaults to keyword when built; afterwards it keeps the last searched query
 * while keyword follows typing.
 */
data class ShopSearchState(
    val refreshing: Boolean = false,
    val keyword: String = "",
    val history: List<String> = emptyList(),
    val categories: List<ShopCategory> = emptyList(),
    val results: List<ShopProduct> = emptyList(),
    val total: Int = 0,
    val searched: Boolean = false,
    val loading: Boolean = false,
    val submittedKeyword: String = keyword,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val error: String? = null,
)
