/*
 * Two view models back the wallet pages, and each holds one Compose state that it replaces with
 * copy so readers recompose. ListViewModel keeps the summary both by observing WalletRepository
 * and through its own refresh call. FilterViewModel pages the coin ledger per reason filter and
 * loads filter 0 from init. Each tracks at most one job. Reloads and refreshes cancel the previous
 * job, while load and loadMore return early if their job is still running.
 */
package app.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The wallet summary (balance, today's earnings, locked coins), kept in step with WalletRepository. */
class ListViewModel(private val container: SdkHost) : ViewModel() {
    /**
     * The private setter means only this class replaces the state.
     */
    var state by mutableStateOf(WalletState())
        private set
    private var job: Job? = null

    /**
     * The observer marks the state loaded and not loading, so a summary pushed from elsewhere ends
     * the first-load skeleton even before load() completes.
     */
    init {
        // Any screen that refreshes the wallet (an order, a reward) updates this summary too.
        container.walletRepository.observe(viewModelScope) { summary ->
            state = state.copy(summary = summary, loaded = true, loading = false)
        }
    }

    /** Loads the summary; the figures already shown stay on screen while it loads. */
    fun load() {
        // A call made while a load is running is dropped, not queued.
        if (job?.isActive == true) return
        // loading is raised only before the first success. Once loaded, a reload keeps the old
        // figures visible with no skeleton.
        state = state.copy(loading = !state.loaded, error = null)
        job = viewModelScope.launch {
            state = when (val result = container.walletRepository.refresh()) {
                is Result.Success -> state.copy(loading = false, refreshing = false, loaded = true, summary = result.value, error = null)
                is Result.Failure -> state.copy(loading = false, refreshing = false, error = ErrorMapper.toMessage(result.error))
            }
        }
    }

    /**
     * Exactly the same as load(), including the early return while a job runs.
     */
    fun reload() = load()

    /** Pull to refresh: the same load, with the refresh indicator. */
    fun refresh() {
        // Cancelling the job before load() is what stops load() returning early. The cancelled job
        // stops being active at once, so a fresh request starts.
        state = state.copy(refreshing = true)
        job?.cancel()
        load()
    }
}

/** The coin ledger: transactions filtered by reason, paged. */
class FilterViewModel(private val container: SdkHost) : ViewModel() {
    var state by mutableStateOf(WalletTxState())
        private set
    private var job: Job? = null

    init {
        // items is still empty here, so this first load shows the loading state.
        reloadFilter(0)
    }

    /**
     * An index outside walletTxFilters, or a filter with no reason, gives null, and null is passed
     * to the repository as the reason.
     */
    private fun reasonAt(index: Int): String? = walletTxFilters.getOrNull(index)?.reason

    /** Loads page 1 of the filter at [index]. */
    fun reloadFilter(index: Int) {
        // Cancelling first keeps a pending response for the previous filter from overwriting the
        // new one. Any load-more in flight is dropped as well.
        job?.cancel()
        // For example, with items shown on filter 1, reloading filter 1 keeps them on screen with
        // loading false, while switching to filter 2 sets loading true.
        state = state.copy(filterIndex = index, loading = state.items.isEmpty() || index != state.filterIndex, loadingMore = false, error = null, pageError = null)
        job = viewModelScope.launch {
            val result = container.walletRepository.listWalletTransactions(page = 1, pageSize = PAGE_SIZE, reason = reasonAt(index))
            state = when (result) {
                is Result.Success -> state.copy(
                    loading = false,
                    refreshing = false,
                    items = result.value.items,
                    total = result.value.total,
                    page = result.value.page,
                    hasMore = result.value.hasMorePages(),
                    filterKeys = result.value.filterKeys,
                    error = null,
                )
                is Result.Failure -> state.copy(loading = false, refreshing = false, error = ErrorMapper.toMessage(result.error))
            }
        }
    }

    /**
     * Same filter, with the refresh indicator, and the current items stay visible because the list
     * is not empty.
     */
    fun refresh() {
        state = state.copy(refreshing = true)
        reloadFilter(state.filterIndex)
    }

    fun selectFilter(index: Int) {
        // Re-selecting the current filter or passing an out-of-range index does nothing; refresh
        // is the way to reload the same filter.
        if (index == state.filterIndex || index !in walletTxFilters.indices) return
        reloadFilter(index)
    }

    /** Selects the filter by its reason code (or its label); an unknown one is ignored. */
    fun selectFilter(reason: String) {
        // Takes the first filter whose reason or label equals the string.
        val index = walletTxFilters.indexOfFirst { it.reason == reason || it.label == reason }
        if (index >= 0) selectFilter(index)
    }

    fun loadMore() {
        val current = state
        // Any running job, a first-page load included, blocks paging, so two requests never race
        // on the list.
        if (!current.hasMore || current.loading || current.loadingMore || job?.isActive == true) return
        state = current.copy(loadingMore = true, pageError = null)
        job = viewModelScope.launch {
            // current is the snapshot taken before launching, so the page requested is one past
            // the last page loaded: page 2 after page 1.
            val result = container.walletRepository.listWalletTransactions(page = current.page + 1, pageSize = PAGE_SIZE, reason = reasonAt(current.filterIndex))
            // A failed page sets pageError, not error, so the list already loaded stays and only
            // the footer reports the failure.
            state = when (result) {
                is Result.Success -> state.copy(
                    loadingMore = false,
                    items = (state.items + result.value.items).distinctBy { it.id },
                    page = result.value.page,
                    hasMore = result.value.hasMorePages(),
                    total = result.value.total,
                )
                is Result.Failure -> state.copy(loadingMore = false, pageError = ErrorMapper.toMessage(result.error))
            }
        }
    }

    private companion object {
        /**
         * Used both for the first page and for every later page, so the page numbers stay
         * consistent.
         */
        const val PAGE_SIZE = 20
    }
}
