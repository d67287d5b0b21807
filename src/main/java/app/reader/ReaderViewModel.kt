package app.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.PageMerger
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.AdConfig
import app.model.AdSlotType
import app.model.BrandStyle
import app.model.PageKind
import app.model.WalletSummary
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * State holder of the reading page: live wallet, read-list paging, server filter, sort,
 * categories, native-ad slots and their strategy, all kept in one [ReadingState].
 */
internal class ReaderViewModel(
    private val container: SdkHost,
    private val uiConfig: () -> BrandStyle,
) : ViewModel() {

    /**
     * Holds the full load (loadAll) or the first-page reload. Each new load cancels it first, so a
     * late result cannot overwrite newer state.
     */
    private var loadJob: Job? = null
    private var reloadJob: Job? = null

    // Page size of the reading page's style.
    private val pageSize: Int get() = uiConfig().pageStyleFor(PageKind.Reading).pageSize

    // The initial sort comes from the reading page's style.
    var state by mutableStateOf(
        ReadingState(sort = uiConfig().pageStyleFor(PageKind.Reading).defaultSort),
    )
        private set

    /**
     * Keep this below the state property: initializers and init blocks run in textual order, and
     * init() reads state immediately.
     */
    init {
        // Live wallet totals.
        container.taskService.observeSnapshots(viewModelScope) { applySummary(it) }
        init()
    }

    private fun applySummary(summary: WalletSummary) {
        state = state.copy(wallet = summary)
    }

    /** Clears the wallet error. */
    fun reset() { state = state.copy(walletError = null) }

    /** Initial load of everything. */
    fun init() { refreshAll() }

    /**
     * Pull-to-refresh: flags the page as refreshing, stops in-flight requests and
     * reloads everything. No-op while a refresh is already running.
     */
    fun suspendReading() {
        if (state.refreshing) return
        // Stays true until loadAll's final copy or reloadFromNetwork clears it. While it is true,
        // refresh() fetches no further page.
        state = state.copy(refreshing = true, error = null)
        loadJob?.cancel()
        reloadJob?.cancel()
        // A cancelled page fetch never reaches its own copy, so its loadingMore flag is cleared
        // here. Otherwise refresh() would stay blocked.
        state = state.copy(loadingMore = false, moreError = null)
        loadJob = viewModelScope.launch { loadAll() }
    }

    /** Loads the next page of the read list. */
    fun refresh() {
        // Skips while a load or a page fetch is still running.
        if (reloadJob?.isActive == true || loadJob?.isActive == true) return
        if (state.hasMore && !state.loadingMore && !state.loading && !state.refreshing) {
            state = state.copy(loadingMore = true, moreError = null)
            reloadJob = viewModelScope.launch {
                val next = state.page + 1
                val result = container.offerService.listReadings(
                    page = next,
                    pageSize = pageSize,
                    filterId = state.selectedCategoryId,
                    sort = state.sort,
                    direction = state.direction
                )
                if (result is Result.Success) {
                    val page = result.value
                    // A page that doesn't match the current filter is not merged: the filter
                    // is dropped and everything reloads.
                    if (!page.matchesFilterKey(state.selectedCategoryId)) {
                        state = state.copy(selectedCategoryId = null)
                        // refreshAll cancels reloadJob, which is this very coroutine, so state
                        // must not be touched after it. refreshAll itself resets loadingMore.
                        refreshAll()
                        return@launch
                    }
                    // Entries are merged by id with those already shown. The page number comes
                    // from the response.
                    state = state.copy(
                        loadingMore = false,
                        entries = PageMerger.mergeById(state.entries.orEmpty(), page.items) { it.id },
                        page = page.page,
                        hasMore = page.hasMorePages,
                        filterKeys = page.filterKeys
                    )
                } else if (result is Result.Failure) {
                    state = state.copy(
                        loadingMore = false,
                        moreError = ErrorMapper.messageOf(result.error)
                    )
                }
            }
        }
    }

    /**
     * Re-fetches the first read page only, showing the loading state in place of the
     * list until the new load applies — used for a server filter change.
     */
    fun reloadFromNetwork() {
        loadJob?.cancel()
        reloadJob?.cancel()
        // Filter and sort are snapshotted before the copy below. The requests and the filter check
        // use this snapshot even if state changes while suspended.
        val current = state
        state = state.copy(
            loading = true,
            refreshing = false,
            entries = emptyList(),
            hasMore = false,
            loadingMore = false,
            moreError = null,
            error = null
        )
        loadJob = viewModelScope.launch {
            val listing = container.offerService.listReadings(
                page = 1,
                pageSize = pageSize,
                filterId = current.selectedCategoryId,
                sort = current.sort,
                direction = current.direction
            )
            // The filter is cleared only when the unfiltered retry succeeds. If the retry fails,
            // that failure is shown and the filter stays.
            val finalListing = if (listing is Result.Success && !listing.value.matchesFilterKey(current.selectedCategoryId)) {
                container.offerService.listReadings(
                    page = 1,
                    pageSize = pageSize,
                    sort = current.sort,
                    direction = current.direction
                ).also {
                    if (it is Result.Success) state = state.copy(selectedCategoryId = null)
                }
            } else listing

            when (finalListing) {
                is Result.Success -> {
                    val page = finalListing.value
                    state = state.copy(
                        loading = false,
                        loaded = true,
                        entries = page.items,
                        total = page.total,
                        page = page.page,
                        hasMore = page.hasMorePages,
                        filterKeys = page.filterKeys
                    )
                }
                is Result.Failure -> {
                    // Unlike loadAll, a failure here empties the list instead of keeping the
                    // previous entries.
                    state = state.copy(
                        loading = false,
                        loaded = true,
                        entries = emptyList(),
                        total = 0,
                        error = ErrorMapper.messageOf(finalListing.error)
                    )
                }
            }
        }
    }

    /** Stops in-flight requests and reloads everything. */
    fun refreshAll() {
        loadJob?.cancel()
        reloadJob?.cancel()
        state = state.copy(loadingMore = false, moreError = null, error = null)
        loadJob = viewModelScope.launch { loadAll() }
    }

    /** Server filter change — re-queries the first page with the new id. */
    fun updateKeyword(keyword: String?) {
        // Choosing the current id again, including null twice, reloads nothing.
        if (keyword == state.selectedCategoryId) return
        // Set before reloadFromNetwork, which snapshots state for its request.
        state = state.copy(selectedCategoryId = keyword)
        reloadFromNetwork()
    }

    /**
     * Loads the read list, wallet, categories and ad config in parallel, then applies
     * them together. A read list that doesn't match the current filter is fetched again
     * without the filter. Shared by [refreshAll] and [suspendReading].
     */
    private suspend fun loadAll() {
        // The four requests are children of this scope, so cancelling loadJob cancels all of them.
        coroutineScope {
            val listing = async {
                container.offerService.listReadings(
                    page = 1,
                    pageSize = pageSize,
                    filterId = state.selectedCategoryId,
                    sort = state.sort,
                    direction = state.direction
                )
            }
            val wallet = async { container.taskService.fetchSnapshot() }
            val categories = async { container.offerService.fetchReadingCategories() }
            // Config carries the native slots and the ad strategy.
            val config = async { container.rewardStatusService.loadConfig() }

            // The unfiltered retry starts only after the first listing returns; the other three
            // requests keep running meanwhile.
            val finalListing = listing.await().let {
                if (it is Result.Success && !it.value.matchesFilterKey(state.selectedCategoryId)) {
                    container.offerService.listReadings(
                        page = 1,
                        pageSize = pageSize,
                        sort = state.sort,
                        direction = state.direction
                    ).also { retry ->
                        if (retry is Result.Success) state = state.copy(selectedCategoryId = null)
                    }
                } else it
            }
            val finalWallet = wallet.await()
            val finalCategories = categories.await()
            val finalConfig = config.await()

            // Each result applies on its own and a failed part keeps its previous value. For
            // example, if the listing fails and the wallet succeeds, the old entries stay, error
            // is set and the wallet is fresh.
            val page = (finalListing as? Result.Success)?.value
            val cats = (finalCategories as? Result.Success)?.value
            val fresh = (finalWallet as? Result.Success)?.value
            // A failed config falls back to AdConfig.empty, so slots and strategy are replaced
            // rather than kept.
            val adConfig = (finalConfig as? Result.Success)?.value ?: AdConfig.empty

            // Only native slots are used on this page.
            val nativeSlots = adConfig.filterSlotsByType(AdSlotType.NATIVE)

            // hasMore turns false when the listing fails, so refresh() does not page on from a
            // stale page number. The error fields reset to null on success.
            state = state.copy(
                loading = false,
                loaded = true,
                refreshing = false,
                entries = page?.items ?: state.entries,
                total = page?.total ?: state.total,
                page = page?.page ?: state.page,
                hasMore = page?.hasMorePages ?: false,
                categories = cats ?: state.categories,
                categoriesError = (finalCategories as? Result.Failure)?.let { ErrorMapper.messageOf(it.error) },
                filterKeys = page?.filterKeys ?: state.filterKeys,
                wallet = if (fresh != null) fresh else state.wallet,
                nativeSlots = nativeSlots,
                adStrategy = adConfig.strategy,
                error = (finalListing as? Result.Failure)?.let { ErrorMapper.messageOf(it.error) },
                walletError = (finalWallet as? Result.Failure)?.let { ErrorMapper.messageOf(it.error) }
            )
        }
    }


    /** The name the nav layer calls [refreshAll] by. */
    fun retryList() = refreshAll()

    // The names the reading tab's callbacks use: loadMore is the next page ([refresh]), pull-to-refresh
    // is [suspendReading], consumeMessage clears the wallet error ([reset]).
    fun loadMore() = refresh()
    fun consumeMessage() = reset()
    fun selectCategory(id: String?) = updateKeyword(id)
}
