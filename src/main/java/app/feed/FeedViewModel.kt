/*
 * Holds the message-centre list state and loads it page by page through the notification
 * repository on SdkHost. Each public entry (first load, refresh, load more, category change) sets
 * its own busy flag in state and then calls load. load stamps the request with a fresh id, fetches
 * the page and the unread count, and writes the answer only if no newer request has started
 * meanwhile. Page 1 replaces the list and later pages append to it.
 */
package app.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import kotlinx.coroutines.launch

/**
 * 消息中心列表：个人通知与系统消息由 NotificationRepository.fetchPage 合并成一页，
 * 分类筛选为 null 表示「全部」；未读数来自 /app/notifications/unread。
 */
class FeedViewModel(
    private val container: SdkHost,
) : ViewModel() {
    /**
     * Compose state read by the screen; only this class writes it, each time as a whole new copy.
     */
    var state by mutableStateOf(MessagesState())
        private set

    // Only the newest request writes its page, so a late answer for an old filter is dropped.
    private var requestId = 0

    init {
        // Starts the first load as soon as the view model is built, so the screen never has to ask
        // for it.
        loadInitial()
    }

    fun loadInitial() {
        // The full-page loading flag is set only when nothing is listed yet, so a retry over
        // cached items keeps them on screen.
        state = state.copy(loading = state.items.isEmpty(), error = null, moreError = null)
        load(page = 1)
    }

    fun refresh() {
        // Drops a second pull while one is running.
        if (state.refreshing) return
        state = state.copy(refreshing = true, moreError = null)
        load(page = 1)
    }

    fun loadMore() {
        // Refuses while any other load runs or after the last page reported no more, so page
        // numbers are never skipped or fetched twice.
        if (state.loading || state.refreshing || state.loadingMore || !state.hasMore) return
        state = state.copy(loadingMore = true, moreError = null)
        load(page = state.page + 1)
    }

    fun selectCategory(code: String?) {
        if (code == state.selectedCode) return
        // A new filter empties the list because the old items belong to the old filter; picking
        // the current filter does nothing.
        state = state.copy(selectedCode = code, items = emptyList(), loading = true, error = null, moreError = null)
        load(page = 1)
    }

    private fun load(page: Int) {
        // Later calls bump the counter, so the check after the fetch sees that this answer is
        // stale.
        val id = ++requestId
        // Read before launching, so the answer is tied to the filter it was asked for.
        val code = state.selectedCode
        viewModelScope.launch {
            val result = container.notificationRepository.fetchPage(page = page, categoryCode = code)
            // A failed unread count gives null, and the old count is kept below.
            val unread = (container.notificationRepository.fetchUnreadCount() as? Result.Success)?.value
            if (id != requestId) return@launch
            state = when (result) {
                is Result.Success -> {
                    val p = result.value
                    // Later pages are merged and deduplicated by id: [a, b] plus [b, c] gives [a,
                    // b, c]. Filters are only refreshed from an unfiltered load.
                    state.copy(
                        loading = false,
                        refreshing = false,
                        loadingMore = false,
                        items = if (page == 1) p.items else (state.items + p.items).distinctBy { it.id },
                        filters = if (code == null) p.filters.map { MessageFilter(it.key, it.label) } else state.filters,
                        page = page,
                        hasMore = p.hasMorePages(),
                        unreadCount = unread ?: state.unreadCount,
                        error = null,
                    )
                }
                is Result.Failure -> {
                    val message = ErrorMapper.toMessage(result.error)
                    // A failed first page shows the page error, while a failed later page keeps
                    // the items and sets only the footer's error.
                    if (page == 1) {
                        state.copy(loading = false, refreshing = false, error = message)
                    } else {
                        state.copy(loadingMore = false, moreError = message)
                    }
                }
            }
        }
    }

    // The names the nav layer calls these by.
    fun forceRefresh() = refresh()
    fun setFilter(code: String?) = selectCategory(code)
    /**
     * Retries from page 1.
     */
    fun dismissError() = loadInitial()
}
