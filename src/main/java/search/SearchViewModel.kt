/*
 * Holds the search screen's state in a Compose snapshot state and loads paged reading results
 * through container.offerService. restartLoad resets paging and launches loadResults, which
 * fetches the first results and, if asked, categories at the same time. loadNextPage then appends
 * later pages. Only one searchJob runs at a time: restartLoad cancels the running one, while
 * loadInitial and loadNextPage return early if it is still active. Keyword history is read and
 * written through AdSession against container.prefsCache.
 */
package search

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.invite2.AdSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class SearchViewModel(private val container: SdkHost) : ViewModel() {

    /**
     * History is read once here, and after that only submitSearch and clearSearch change it.
     */
    private val stateHolder = mutableStateOf(SearchState(history = AdSession.loadHistory(container.prefsCache)))
    var state: SearchState get() = stateHolder.value; private set(value) { stateHolder.value = value }

    private var searchJob: Job? = null

    /**
     * Categories are requested only by this first load, because every later restart passes false.
     */
    init { restartLoad(withCategories = true) }

    fun loadInitial() {
        if (searchJob?.isActive == true) return
        state = state.copy(refreshing = true, moreError = null)
        searchJob = viewModelScope.launch { loadResults(append = true, loadCats = false) }
    }

    fun loadNextPage() {
        if (searchJob?.isActive == true || state.loading || !state.hasMore) return
        val keyword = state.submittedKeyword
        val category = state.categoryId
        val nextPage = state.page + 1
        state = state.copy(loadingMore = true, moreError = null)
        searchJob = viewModelScope.launch {
            // The keyword and category are captured before launch, and a blank keyword is sent as
            // null. For example, with page 1 shown, page 2 is requested with size 20.
            when (val r = container.offerService.listReadings(nextPage, 20, keyword.ifBlank { null }, category)) {
                is Result.Success -> state = state.copy(
                    results = (state.results + r.value.items).distinctBy { it.id },
                    total = r.value.total, page = r.value.page, hasMore = r.value.hasMorePages, loadingMore = false,
                )
                is Result.Failure -> state = state.copy(loadingMore = false, moreError = ErrorMapper.toMessage(r.error))
            }
        }
    }

    /**
     * Only edits the text field. The search uses submittedKeyword, which changes only on a
     * restart.
     */
    fun updateKeyword(keyword: String) { state = state.copy(keyword = keyword.take(64)) }

    fun clearSearch() {
        AdSession.clearHistory(container.prefsCache)
        state = state.copy(history = emptyList())
    }

    fun setCategory(id: String?) {
        if (state.categoryId == id) return
        state = state.copy(categoryId = id)
        restartLoad(withCategories = false)
    }

    fun reload() { restartLoad(withCategories = false) }

    fun submitSearch(keyword: String) {
        // The keyword is trimmed and cut to 64 characters before it is saved. History is then
        // reread so the stored list is shown.
        val text = keyword.trim().take(64)
        AdSession.saveKeyword(container.prefsCache, text)
        state = state.copy(keyword = text, history = AdSession.loadHistory(container.prefsCache))
        reload()
    }

    private fun restartLoad(withCategories: Boolean) {
        // Cancelling first stops an older response from writing over the state that is reset
        // below.
        searchJob?.cancel()
        state = state.copy(
            submittedKeyword = state.keyword.trim(),
            results = emptyList(),
            total = 0,
            page = 1,
            hasMore = false,
            loading = true,
            refreshing = false,
            loadingMore = false,
            error = null,
            moreError = null,
        )
        searchJob = viewModelScope.launch { loadResults(append = false, loadCats = withCategories) }
    }

    // With append set, a failed reload keeps the results already shown.
    private suspend fun loadResults(append: Boolean, loadCats: Boolean): Unit = coroutineScope {
        // The category request runs alongside the listing, and coroutineScope waits for both to
        // finish.
        val categoriesDeferred = if (loadCats) async { container.offerService.fetchReadingCategories() } else null
        val keyword = state.submittedKeyword
        when (val r = container.offerService.listReadings(
            pageSize = 20,
            keyword = keyword.ifEmpty { null },
            categoryId = state.categoryId,
        )) {
            is Result.Success -> {
                // If the category fetch fails or was not made, the categories already in state are
                // kept.
                val categories = (categoriesDeferred?.await() as? Result.Success)?.value ?: state.categories
                state = state.copy(
                    categories = categories,
                    results = r.value.items,
                    total = r.value.total,
                    page = r.value.page,
                    hasMore = r.value.hasMorePages,
                    loading = false,
                    refreshing = false,
                    error = null,
                )
            }
            is Result.Failure -> {
                val categories = (categoriesDeferred?.await() as? Result.Success)?.value ?: state.categories
                state = state.copy(
                    categories = categories,
                    results = if (append) state.results else emptyList(),
                    loading = false,
                    refreshing = false,
                    error = if (append && state.results.isNotEmpty()) state.error
                    else ErrorMapper.toMessage(r.error),
                )
            }
        }
    }

    companion object


    // The names the nav layer calls these by.
    fun refresh() = loadInitial()
    /**
     * Each of these forwards to the matching method above without changing it.
     */
    fun loadMore() = loadNextPage()
    fun onKeywordChange(keyword: String) = updateKeyword(keyword)
    fun selectCategory(id: String?) = setCategory(id)
    fun submitHistory(keyword: String) = submitSearch(keyword)
    fun clearHistory() = clearSearch()
}
