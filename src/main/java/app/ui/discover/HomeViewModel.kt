/*
 * Loads one home collection for a UiNode into Compose state. load() reads page size and sort from
 * the node settings and fetches by node type through the shared RequestCache. It then replaces the
 * page or merges in a further one. Failures become mapped messages, and the first page loads from
 * init.
 */
package app.ui.discover

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.UiNode
import kotlinx.coroutines.launch

class HomeViewModel(
    private val container: SdkHost,
    private val node: UiNode,
    private val requests: RequestCache,
) : ViewModel() {
    var page by mutableStateOf(CollectionPage())
        private set
    /**
     * Each load takes the next number, and a result is applied only if no later load has started
     * since.
     */
    private var requestCounter = 0
    var canLoadMore by mutableStateOf(true)
        private set
    var query by mutableStateOf<String?>(null)
        private set
    var selectedTab by mutableStateOf<String?>(null)
        private set
    var loading by mutableStateOf(false)
        private set

    init {
        load()
    }

    fun load(loadMore: Boolean = false) {
        // Skips while a load is running, or when asked for more after the last page reported none.
        if (loading || loadMore && !page.hasMore) return
        val requestId = ++requestCounter
        val targetPage = if (loadMore) page.page + 1 else 1
        canLoadMore = true
        loading = true
        // query keeps a full-load error and is cleared only on a fresh load; selectedTab keeps a
        // load-more error and is cleared on every load.
        if (!loadMore) query = null
        selectedTab = null
        viewModelScope.launch {
            val settings = node.settings
            val pageSize = settings.readInt(if (node.type == "home.products") "page_size" else "count")
            val sort = settings.readString("sort")
            // Type home.products, size 20, sort latest and page 3 give the key
            // home.products:20:latest:3.
            val cacheKey = "${node.type}:$pageSize:$sort:$targetPage"
            val result = requests.request(cacheKey) {
                // Tasks and reading results keep the default page 1 and hasMore false, so only the
                // product branch, taken for any other type, can page further.
                when (node.type) {
                    "home.tasks" -> when (val response = container.walletService.listTasks(pageSize = pageSize, sort = sort)) {
                        is Result.Failure -> response
                        is Result.Success -> Result.Success(CollectionPage(tasks = response.data.items))
                    }
                    "home.reading" -> when (val response = container.offerService.fetchRecommendations(count = pageSize, sort = sort)) {
                        is Result.Failure -> response
                        is Result.Success -> Result.Success(CollectionPage(articles = response.data.items))
                    }
                    else -> when (val response = container.profileService.listProducts(targetPage, pageSize, sort = sort, activeOnly = true)) {
                        is Result.Failure -> response
                        is Result.Success -> Result.Success(
                            CollectionPage(
                                products = response.data.items,
                                page = response.data.page,
                                hasMore = response.data.hasMorePages,
                            )
                        )
                    }
                }
            }
            if (requestId != requestCounter) return@launch
            when (result) {
                is Result.Success -> {
                    page = if (loadMore) {
                        // distinctBy keeps the first item of each id, so products already shown
                        // win over repeats, while page and hasMore come from the new response.
                        val products = (page.products + result.data.products).distinctBy { it.id }
                        result.data.copy(products = products)
                    } else result.data
                }
                is Result.Failure ->
                    if (loadMore) selectedTab = ErrorMapper.map(result.error) else query = ErrorMapper.map(result.error)
            }
            canLoadMore = result is Result.Success && page.hasMore
            loading = false
        }
    }
}
