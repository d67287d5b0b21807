/*
 * Pages a feedback-ticket list through a status filter and exposes one Compose state object, which
 * each public entry point updates before it launches a load in viewModelScope. Every load runs
 * through loadPage. It fetches a page, may fall back to the unfiltered first page, and then either
 * replaces or merges items on success, or keeps the old list on failure. currentJob holds the
 * latest load: switchPage cancels it, while loadNextPage, refresh and retry do nothing while it is
 * active.
 */
package app.feedback

import app.model.Page
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.bootstrap.mergeById
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 反馈工单列表（分页）—— 纯状态机 [viewModelScope] 驱动。
 *
 * 方案：「保留旧列表至首批返回」—— 刷新失败且已有旧数据时，不丢弃原列表重错误图，
 * 改以非阻塞 message 提示；仅无旧数据（首拉失败）或换筛选时才显示错误图。
 */
class TicketListViewModel(private val container: SdkHost) : ViewModel() {

    /**
     * Each filterIndex is a position in STATUS_OPTIONS, so an index outside 0..3 throws when
     * loadPage runs.
     */
    companion object {
        /** 状态筛选：(传给服务端的 status 值, 标签)。null = 不筛选。 */
        val STATUS_OPTIONS = listOf(
            null to "全部",
            "PENDING" to "待处理",
            "REPLIED" to "已回复",
            "CLOSED" to "已关闭",
        )

        /** The status filters as the list screen reads them. */
        fun filterOptions() = STATUS_OPTIONS
    }

    /**
     * Only the most recently launched load is kept here, so the isActive guards see only that one.
     */
    private var currentJob: Job? = null
    var state by mutableStateOf(FeedbackListState())
        private set
    /**
     * The first load starts with the unfiltered option as soon as the view model is created.
     */
    init { switchPage(0) }

    /** 消息型提示已展示，清空以免重复弹出（一次性语义）。 */
    fun dismissError() { state = state.copy(message = null) }

    private suspend fun loadPage(index: Int, page: Int, append: Boolean = false, resetFilter: Boolean = false) {
        val repo = container.referralService
        var usedIndex = index
        var result = repo.listFeedbacks(status = STATUS_OPTIONS[usedIndex].first, page = page)
        // 服务端返回的结果与所选筛选不符时，自动降级为「全部」重取第 1 页。
        if (result is Result.Success && !result.value.matchesFilterKey(STATUS_OPTIONS[usedIndex].first)) {
            // When the fallback runs, both the index and the page reset, so asking for page 3 of
            // 已回复 returns page 1 of all tickets.
            usedIndex = 0
            result = repo.listFeedbacks(page = 1)
        }
        when (result) {
            is Result.Success -> {
                // On a fallback, usedIndex differs from index, so even an append replaces the list
                // instead of mixing pages from two filters.
                val r = result.value
                state = state.copy(
                    loading = false,
                    refreshing = false,
                    items = if (append && usedIndex == index) mergeById(state.items, r.items) { it.id } else r.items,
                    page = r.page,
                    hasMore = r.hasMorePages,
                    loadingMore = false,
                    filterIndex = usedIndex,
                    filterKeys = r.filterKeys,
                    error = null,
                    moreError = null,
                )
            }
            is Result.Failure -> {
                // 换筛选重取时清空列表；其余失败保留已加载列表。
                val newItems = if (resetFilter) {
                    emptyList()
                } else if (state.items.isNotEmpty()) {
                    state.items
                } else {
                    emptyList()
                }
                // The conditions below read state.items before this copy. A refresh that fails
                // over 20 loaded items keeps them, leaves error unchanged and sets message. A
                // failed filter switch clears the list and sets error.
                state = state.copy(
                    loading = false,
                    refreshing = false,
                    items = newItems,
                    loadingMore = false,
                    // 保留旧列表时不改主错误图，仅经 message 提示；首拉失败或换筛选才显示错误图。
                    error = if ((resetFilter || state.items.isEmpty())) ErrorMapper.map(result.error) else state.error,
                    // 翻页失败经 moreError 提示，不改 message。
                    message = if (append) state.message else
                        if (state.items.isNotEmpty()) ErrorMapper.map(result.error) else state.message,
                    moreError = if (append) ErrorMapper.map(result.error) else null,
                )
            }
        }
    }

    /**
     * Items are not cleared here, so the previous list stays visible until the new filter's page 1
     * returns or fails.
     */
    fun switchPage(index: Int) {
        currentJob?.cancel()
        state = state.copy(
            refreshing = false,
            loadingMore = false,
            error = null,
            filterIndex = index,
            hasMore = false,
            moreError = null,
        )
        currentJob = viewModelScope.launch { loadPage(index, page = 1, resetFilter = true) }
    }

    fun loadNextPage() {
        // 失败后已清 loadingMore，重试须能再触发，故仅检查无在途加载 + !loadingMore/!loading + hasMore，
        // 不查 moreError。
        if (state.hasMore && !(currentJob?.isActive == true) && !state.loadingMore && !state.loading) {
            state = state.copy(
                loadingMore = true,
                moreError = null,
            )
            // state.page changes only on success, so after page 3 fails the retry asks for page 3
            // again.
            currentJob = viewModelScope.launch { loadPage(state.filterIndex, state.page + 1, append = true) }
        }
    }

    /** 刷新：保留旧列表（loading 不置真，不遮盖已显示内容），拉完成后用新列表替换；拉失败则旧列表不丢、仅非阻塞提示。 */
    fun refresh() {
        // Unlike switchPage, a refresh never cancels the running load; it is just ignored.
        if (currentJob?.isActive == true) return
        state = state.copy(
            refreshing = true,
            error = null,
            moreError = null,
        )
        // This is not a filter reset, so a failure keeps the current list.
        currentJob = viewModelScope.launch { loadPage(state.filterIndex, page = 1) }
    }

    /** 切换筛选（重拉第 1 页）。同 index 不刷新。 */
    fun goToPage(index: Int) {
        if (index == state.filterIndex) return
        switchPage(index)
    }

    /** 重新加载当前筛选的第 1 页（有在途加载时忽略，不经 switchPage）。 */
    fun retry() {
        // Unlike refresh, retry leaves error and refreshing unchanged, so an error screen stays
        // until the result arrives.
        if (currentJob?.isActive == true) return
        // 非 resetFilter：即便重试整页，也保留旧列表直至返回，失败不丢已加载内容（首拉失败时仍由 error 显示错误图）。
        currentJob = viewModelScope.launch { loadPage(state.filterIndex, page = 1) }
    }

    // The names the feedback route calls.
    fun selectFilter(index: Int) = goToPage(index)
    fun loadMore() = loadNextPage()
    fun consumeMessage() = dismissError()
}

private val SdkHost.referralService get() = feedbackRepository
/**
 * Exposes the page's hasMorePages() call as a property that the success branch reads.
 */
private val <T> Page<T>.hasMorePages: Boolean get() = hasMorePages()

