/*
 * Drives a paged, filterable product list with a coin balance shown alongside it. All product
 * loading goes through one `loadJob`. `reload` cancels that job, then fetches page 1 together with
 * categories and balance. `loadMore` appends the next page and only starts when no job is active.
 * Balance snapshots from `taskService` update the state separately from any load. Category and
 * sort choices store their index first and then reload with a reset, which clears the list.
 */
package app.shop

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.bootstrap.mergeById
import app.model.BrandStyle
import app.model.PageType
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ShopViewModel(
    private val container: SdkHost,
    private val uiConfig: () -> BrandStyle,
) : ViewModel() {

    /**
     * Page size is read from `uiConfig` on every request, so a changed config applies to the next
     * fetch.
     */
    private val shopIndex: Int get() = uiConfig().pageStyleFor(PageType.Shop).pageSize

    /**
     * `indexOf` returns -1 when the configured default sort is not in `defaultList`, and
     * `coerceAtLeast(0)` turns that into the first entry.
     */
    private val uiState = mutableStateOf(
        ShopState(sortIndex = defaultList.indexOf(uiConfig().pageStyleFor(PageType.Shop).defaultSort).coerceAtLeast(0)),
    )
    /**
     * Holds the only load in flight. `reload` cancels it, and `loadMore` only replaces it once it
     * has finished.
     */
    private var loadJob: Job? = null

    val state: ShopState get() = uiState.value

    init {
        // Registered before the first load, so balance pushes update `coinBalance` for the
        // ViewModel's whole lifetime, independent of any load.
        container.taskService.observeSnapshots(viewModelScope) { snapshot ->
            uiState.value = uiState.value.copy(coinBalance = snapshot.balance)
        }
        loadInitial()
    }

    /** Initial load: keeps the shown products and also fetches categories and balance. */
    private fun loadInitial() {
        reload(resetCache = false)
    }

    /** Reloads page 1 together with categories and balance, keeping the shown products meanwhile. */
    fun refresh() = reload(resetCache = false)

    /**
     * Setting `refreshing` first makes `reload` keep `loading` false and leave the shown products
     * in place. Repeated taps are ignored until the load clears the flag.
     */
    fun retry() {
        if (uiState.value.refreshing) return
        uiState.value = uiState.value.copy(refreshing = true)
        loadInitial()
    }

    fun loadMore() {
        val job = loadJob
        val state = uiState.value
        // While a reload or an earlier page fetch is still active the call does nothing, so page
        // requests never overlap a page-1 load.
        if (job == null || !job.isActive) {
            if (!state.hasMore || state.loadingMore || state.loading || state.refreshing) return
            uiState.value = uiState.value.copy(loadingMore = true, moreError = null)
            loadJob = viewModelScope.launch {
                // The filter is read from the state when the coroutine runs. The page number is
                // one past the last page merged, for example page 3 after pages 1 and 2.
                val result = container.profileService.listProducts(
                    page = uiState.value.page + 1,
                    pageSize = shopIndex,
                    categoryId = uiState.value.currentCategory,
                    keyword = uiState.value.keyword.takeUnless { it.isBlank() },
                    sortBy = defaultList[uiState.value.sortIndex],
                )
                // The chosen category no longer matches: fall back to "all" and reload from
                // page 1. Nothing is appended.
                if (result is Result.Success && !result.value.matchesFilterKey(uiState.value.currentCategory)) {
                    uiState.value = uiState.value.copy(categoryIndex = 0)
                    reload(resetCache = true)
                    return@launch
                }
                // On success the new items are merged with the shown ones by `id`. On failure the
                // items and `hasMore` stay unchanged, so a later `loadMore` asks for the same page
                // again.
                uiState.value = when (result) {
                    is Result.Success -> uiState.value.copy(
                        filterKeys = result.value.filterKeys,
                        items = mergeById(uiState.value.items, result.value.items) { it.id },
                        page = result.value.page,
                        hasMore = result.value.hasMorePages,
                        loadingMore = false,
                    )
                    is Result.Failure -> uiState.value.copy(
                        loadingMore = false,
                        moreError = ErrorMapper.toMessage((result as Result.Failure).error),
                    )
                }
            }
        }
    }

    /**
     * With `resetCache` the list is cleared, reset to page 1 and marked loading, and categories
     * and balance are not fetched. Without it the shown products stay until the new page 1
     * replaces them.
     */
    private fun reload(resetCache: Boolean) {
        loadJob?.cancel()
        val current = uiState.value
        // On first launch, with no items and no refresh in progress, `loading` becomes true.
        // During a pull-to-refresh with items shown, `loading` stays false and `refreshing`
        // carries the indicator.
        uiState.value = current.copy(
            loading = resetCache || (!current.refreshing && current.items.isEmpty()),
            refreshing = if (resetCache) false else current.refreshing,
            // A reset clears the shown products and starts again from page 1.
            items = if (resetCache) emptyList() else current.items,
            page = if (resetCache) 1 else current.page,
            hasMore = if (resetCache) false else current.hasMore,
            loadingMore = false,
            moreError = null,
            error = null,
        )
        // The requests use `current`, the state read before this copy, so the filter is fixed at
        // the moment `reload` was called.
        loadJob = viewModelScope.launch {
            // Categories and balance are only fetched when the filter is kept. All requests run
            // concurrently and are awaited one after another.
            val categoriesJob = if (resetCache) null else async { container.profileService.listCategories() }
            val snapshotJob = if (resetCache) null else async { container.taskService.fetchSnapshot() }
            val filteredProductsJob = async {
                container.profileService.listProducts(
                    page = 1,
                    pageSize = shopIndex,
                    categoryId = current.currentCategory,
                    keyword = current.keyword.takeUnless { it.isBlank() },
                    sortBy = defaultList[current.sortIndex],
                )
            }

            val categoriesResult = categoriesJob?.await()
            val snapshotResult = snapshotJob?.await()
            // If the filtered page reports that the chosen category no longer applies, load
            // page 1 without a category and fall back to "all" when that load succeeds.
            var effectiveCategory: String? = current.currentCategory
            var productsResult = filteredProductsJob.await()
            // The retry drops only `categoryId` and keeps the keyword and sort.
            if (productsResult is Result.Success && !productsResult.value.matchesFilterKey(effectiveCategory)) {
                productsResult = container.profileService.listProducts(
                    page = 1,
                    pageSize = shopIndex,
                    keyword = current.keyword.takeUnless { it.isBlank() },
                    sortBy = defaultList[current.sortIndex],
                )
                // If the unfiltered retry fails, the chosen category is kept and the failure
                // branch below reports the error.
                if (productsResult is Result.Success) effectiveCategory = null
            }

            // When categories were skipped because of a reset, or failed to load, the previously
            // shown categories are kept.
            val freshCategories = (categoriesResult as? Result.Success)?.value ?: uiState.value.categories
            // `indexOfFirst` gives -1 for a null or unknown id, which maps to pill 0 ("all"). A
            // match at position 2 gives pill 3.
            val freshCategoryIndex = freshCategories.indexOfFirst { it.id == effectiveCategory } + 1
            // A failure gives its message. A skipped fetch keeps the earlier error, and a
            // successful fetch clears it.
            val categoriesError = (categoriesResult as? Result.Failure)?.let { ErrorMapper.toMessage(it.error) }
                ?: if (categoriesResult == null) uiState.value.categoriesError else null
            val freshBalance = (snapshotResult as? Result.Success)?.value?.balance ?: uiState.value.coinBalance

            // Publish the categories error and balance first, then the products result.
            uiState.value = uiState.value.copy(categoriesError = categoriesError, coinBalance = freshBalance)

            // A successful page 1 replaces the items rather than merging them. A failure keeps the
            // old items only when the list was not reset.
            uiState.value = when (productsResult) {
                is Result.Success -> uiState.value.copy(
                    filterKeys = productsResult.value.filterKeys,
                    loading = false,
                    loaded = true, // products have loaded
                    refreshing = false,
                    categories = freshCategories,
                    categoryIndex = freshCategoryIndex,
                    items = productsResult.value.items,
                    page = productsResult.value.page,
                    hasMore = productsResult.value.hasMorePages,
                    coinBalance = freshBalance,
                    error = null,
                )
                is Result.Failure -> uiState.value.copy(
                    loading = false,
                    refreshing = false,
                    items = if (resetCache) emptyList() else uiState.value.items,
                    error = ErrorMapper.toMessage((productsResult as Result.Failure).error),
                )
            }
        }
    }

    fun selectCategory(index: Int) {
        // Out-of-range indices and the already selected pill are ignored, so no reload starts.
        if (index !in uiState.value.categoryLabels.indices) return
        if (index == uiState.value.categoryIndex) return
        // The index must be stored before `reload`, because `reload` builds its request from the
        // state it reads.
        uiState.value = uiState.value.copy(categoryIndex = index)
        reload(resetCache = true)
    }

    fun selectCategoryById(categoryId: String) {
        val categoryPosition = uiState.value.categories.indexOfFirst { it.id == categoryId }
        // Ids not among the loaded categories are ignored.
        if (categoryPosition < 0) return
        // Pill 0 is "all", so categories start at 1.
        val pillIndex = categoryPosition + 1
        selectCategory(pillIndex)
    }

    // The names the shop tab's nav content calls these by.
    fun refreshCurrent() = refresh()
    fun retryList() = retry()
    fun selectCategory(categoryId: String) = selectCategoryById(categoryId)

    fun selectSort(index: Int) {
        // Indices outside `defaultList` and the current sort are ignored.
        if (index !in defaultList.indices) return
        if (index == uiState.value.sortIndex) return
        // Stored first because `reload` reads `sortIndex` from the state to pick the sort.
        uiState.value = uiState.value.copy(sortIndex = index)
        reload(resetCache = true)
    }
}
