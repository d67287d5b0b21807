package app.ui.discover

import app.model.ReadingEntry
import app.model.ShopProduct
import app.model.TaskItem

data class CollectionPage(
    val tasks: List<TaskItem> = emptyList(),
    val articles: List<ReadingEntry> = emptyList(),
    val products: List<ShopProduct> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
) {
    /**
     * Only the three lists count. A page with page = 3 and hasMore = true but no items is still
     * empty.
     */
    val isEmpty: Boolean
        get() = tasks.isEmpty() && articles.isEmpty() && products.isEmpty()
}
