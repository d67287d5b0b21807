/*
 * Drives a paged order list through container.profileService.listOrders and publishes every change
 * as a new ShopOrdersState copy held in Compose state. loadInitial, refresh and selectFilter all
 * lead into reload, which cancels the tracked job and fetches page 1. loadMore appends the
 * following page and will not start while that job is active. When a successful response fails
 * matchesFilterKey for the requested status, both paths fall back to filter index 0.
 */
package app.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.PageMerger
import app.bootstrap.Result
import app.bootstrap.SdkHost
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ShopOrdersViewModel(
    private val container: SdkHost,
) : ViewModel() {
    private val pageSize = 20
    /**
     * Most recently launched fetch. reload cancels it, and loadMore returns early while it is
     * active.
     */
    private var currentJob: Job? = null

    var state by mutableStateOf(ShopOrdersState())
        private set

    /**
     * Loading starts at construction, so the default loading = true holds until the first result.
     */
    init {
        loadInitial()
    }

    fun loadInitial() {
        reload(resetFilterOnMismatch = false)
    }

    /**
     * Marks refreshing, then reloads without resetFilterOnMismatch, so shown items survive a
     * failed refresh.
     */
    fun refresh() {
        state = state.copy(refreshing = true)
        loadInitial()
    }

    fun selectFilter(index: Int) {
        // Reselecting the current index is a no-op. Otherwise the index is stored first, because
        // reload reads it inside its coroutine.
        if (index == state.filterIndex) return
        state = state.copy(filterIndex = index)
        reload(resetFilterOnMismatch = true)
    }

    fun loadMore() {
        // Returns early when there is no next page, a fetch is running, or an initial or next-page
        // load is already in progress.
        if (!state.hasMore || currentJob?.isActive == true || state.loadingMore || state.loading) return
        state = state.copy(loadingMore = true, pageError = null)
        currentJob = viewModelScope.launch {
            val statusFilter = shopOrderFilters[state.filterIndex].status
            // Requests page + 1. For example, after page 2 it asks for page 3 with size 20.
            when (val result = container.profileService.listOrders(state.page + 1, pageSize, statusFilter)) {
                is Result.Success -> {
                    // A page whose filter key disagrees with the selected status is discarded, and
                    // the list restarts from page 1 under the first filter.
                    if (!result.value.matchesFilterKey(shopOrderFilters[state.filterIndex].status)) {
                        state = state.copy(filterIndex = 0)
                        reload(resetFilterOnMismatch = true)
                        return@launch
                    }
                    // New items are merged into the existing ones by id. page and hasMore come
                    // from the response so that the next loadMore continues from there.
                    state = state.copy(
                        items = PageMerger.mergeById(state.items, result.value.items) { it.id },
                        page = result.value.page,
                        filterKeys = result.value.filterKeys,
                        hasMore = result.value.hasMorePages(),
                        loadingMore = false,
                    )
                }

                is Result.Failure -> {
                    // Failure keeps loaded items and sets only pageError, leaving the whole-list
                    // error untouched.
                    state = state.copy(
                        loadingMore = false,
                        pageError = ErrorMapper.toMessage(result.error),
                    )
                }
            }
        }
    }

    private fun reload(resetFilterOnMismatch: Boolean) {
        currentJob?.cancel()
        state = state.copy(
            error = null,
            pageError = null,
            hasMore = false,
            loadingMore = false,
        )
        currentJob = viewModelScope.launch {
            val statusFilter = shopOrderFilters[state.filterIndex].status
            val comparedResult = container.profileService.listOrders(1, pageSize, statusFilter)
            // Fallback applies only to a successful response with a mismatched filter key.
            // Failures pass straight through.
            val shouldFallback = comparedResult is Result.Success &&
                !comparedResult.value.matchesFilterKey(shopOrderFilters[state.filterIndex].status)
            val result = if (shouldFallback) {
                // Refetches page 1 with no status argument.
                container.profileService.listOrders(1, pageSize)
            } else {
                comparedResult
            }
            // The index drops to 0 only if the fallback request succeeds. If it fails, the
            // selected index stays.
            val nextFilterIndex = if (shouldFallback && result is Result.Success) 0 else state.filterIndex
            state = when (result) {
                is Result.Success -> {
                    state.copy(
                        loading = false,
                        refreshing = false,
                        error = null,
                        filterIndex = nextFilterIndex,
                        items = result.value.items,
                        page = result.value.page,
                        filterKeys = result.value.filterKeys,
                        hasMore = result.value.hasMorePages(),
                    )
                }

                is Result.Failure -> {
                    // Items are cleared only when resetFilterOnMismatch is true, which covers
                    // filter changes and loadMore mismatches. Initial and refresh reloads keep
                    // what was shown.
                    state.copy(
                        loading = false,
                        refreshing = false,
                        items = if (resetFilterOnMismatch) emptyList() else state.items,
                        error = ErrorMapper.toMessage(result.error),
                    )
                }
            }
        }
    }
}

/**
 * Extension alias that delegates to loadInitial.
 */
internal fun ShopOrdersViewModel.load() = loadInitial()
