/*
 * Holds the immutable state of a shop screen: loading and paging flags, categories, products,
 * filters, coin balance and errors. The tab labels and the selected category id are derived from
 * categories and categoryIndex.
 */
package app.shop

import app.model.ShopCategory

data class ShopState(
    val filterKeys: Set<String> = emptySet(),
    val loading: Boolean = true,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val categories: List<ShopCategory> = emptyList(),
    val categoriesError: String? = null,
    val categoryIndex: Int = 0, // 0 = 全部
    val sortIndex: Int = 0,
    val keyword: String = "",
    val items: List<app.model.ShopProduct> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val coinBalance: Int = 0,
    val error: String? = null,
) {
    val categoryLabels: List<String> get() = listOf("全部") + categories.map { it.name }
    /**
     * Label 0 is the "全部" entry, so the index is shifted by one: categoryIndex 2 maps to
     * categories[1], while 0 or an out-of-range index gives null.
     */
    val currentCategory: String? get() = categories.getOrNull(categoryIndex - 1)?.id
}
