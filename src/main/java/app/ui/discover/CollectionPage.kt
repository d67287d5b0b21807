package app.ui.discover

import app.model.ReadingEntry
import app.auth.ReadingRepository
import app.auth.ShopService
import app.model.Page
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

// The names the collection loader calls these by.
internal val Page<*>.hasMorePages: Boolean get() = hasMorePages()
internal suspend fun ReadingRepository.fetchRecommendations(count: Int, sort: String) = fetchRecommendations(pageSize = count, sort = sort)

/** Products of one shop page; activeOnly asks for the products on sale, which is all the shop lists. */
internal suspend fun ShopService.listProducts(page: Int, pageSize: Int, sort: String?, activeOnly: Boolean) =
    listProducts(page = page, pageSize = pageSize, sort = sort)
