/*
 * Drives the shop search screen by holding one ShopSearchState in Compose state and swapping in
 * copies as requests start and finish. Typing only edits keyword, while submitSearch records the
 * trimmed text in shop history and calls search, which fetches page 1. loadMore appends later
 * pages of the submitted query, and refresh re-runs that query or, before any search, reloads
 * categories.
 */
package app.shop

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.invite2.AdSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ShopSearchViewModel(private val container: SdkHost) : ViewModel() {
    private val state = mutableStateOf(ShopSearchState(history = container.prefsCache.getHistory(AdSession.Destination.Shop)))
    /**
     * Holds the latest product request, first page or next page, so search can cancel it.
     */
    private var searchJob: kotlinx.coroutines.Job? = null

    val uiState: ShopSearchState
        get() = state.value

    init {
        viewModelScope.launch {
            val r = container.profileService.listCategories()
            // A failed load leaves categories unchanged and sets no error.
            if (r is Result.Success) state.value = state.value.copy(categories = r.value)
        }
    }

    fun onKeywordChanged(value: String) { state.value = state.value.copy(keyword = value.take(64)) }
    fun submitSearch(value: String) {
        val clean = value.trim().take(64)
        container.prefsCache.addToHistory(clean, AdSession.Destination.Shop)
        state.value = state.value.copy(keyword = clean, history = container.prefsCache.getHistory(AdSession.Destination.Shop))
        // search reads state.keyword, so it must run after the copy above stores clean.
        search()
    }

    // The names the search route calls these by.
    fun searchState(): ShopSearchState = uiState
    fun updateKeyword(value: String) = onKeywordChanged(value)

    fun clearHistory() {
        container.prefsCache.clearHistory(AdSession.Destination.Shop)
        state.value = state.value.copy(history = emptyList())
    }

    fun loadMore() {
        // Runs only when idle and the last response reported more pages; hasMore stays false from
        // a search's start until page 1 arrives.
        if (state.value.loading || state.value.refreshing || state.value.loadingMore || !state.value.hasMore) return
        val k = state.value.submittedKeyword
        val nextPage = state.value.page + 1
        state.value = state.value.copy(loadingMore = true, moreError = null)
        searchJob = viewModelScope.launch {
            // Uses submittedKeyword rather than the typed text, and sends a blank query as null.
            // On success, appended items whose id is already listed are dropped, and the earlier
            // copy is kept.
            when (val r = container.profileService.listProducts(page = nextPage, pageSize = 20, q = k.takeIf { it.isBlank().not() })) {
                is Result.Success -> state.value = state.value.copy(
                    results = (state.value.results + r.value.items).distinctBy { it.id },
                    total = r.value.total,
                    page = r.value.page,
                    hasMore = r.value.hasMorePages,
                    loadingMore = false,
                )
                is Result.Failure -> state.value = state.value.copy(loadingMore = false, moreError = ErrorMapper.toMessage(r.error))
            }
        }
    }

    fun refresh() {
        if (state.value.loading || state.value.refreshing || state.value.loadingMore) return
        if (state.value.searched) {
            search(true)
        } else {
            // Before any search has been made, refreshing reloads the category list.
            state.value = state.value.copy(refreshing = true)
            viewModelScope.launch {
                when (val r = container.profileService.listCategories()) {
                    is Result.Success -> state.value = state.value.copy(categories = r.value, error = null)
                    is Result.Failure -> state.value = state.value.copy(error = ErrorMapper.toMessage(r.error))
                }
                // Runs after either branch, so refreshing always clears.
                state.value = state.value.copy(refreshing = false)
            }
        }
    }

    fun search(refreshing: Boolean = false) {
        searchJob?.cancel()
        // A refresh repeats the last submitted query even if the field has since been edited.
        val keyword = if (refreshing) state.value.submittedKeyword else state.value.keyword
        // A refresh keeps current results and total visible under refreshing, while a new search
        // clears them under loading.
        state.value = state.value.copy(refreshing = refreshing, results = if (refreshing) state.value.results else emptyList(), total = if (refreshing) state.value.total else 0, searched = true, loading = !refreshing, submittedKeyword = keyword, error = null, page = 1, hasMore = false, loadingMore = false, moreError = null)
        searchJob = viewModelScope.launch {
            when (val r = container.profileService.listProducts(page = 1, pageSize = 20, q = keyword.takeIf { it.isBlank().not() })) {
                is Result.Success -> state.value = state.value.copy(refreshing = false, results = r.value.items, total = r.value.total, loading = false, page = r.value.page, hasMore = r.value.hasMorePages, error = null)
                is Result.Failure -> state.value = state.value.copy(refreshing = false, loading = false, results = if (refreshing) state.value.results else emptyList(), total = if (refreshing) state.value.total else 0, error = ErrorMapper.toMessage(r.error))
            }
        }
    }
}
