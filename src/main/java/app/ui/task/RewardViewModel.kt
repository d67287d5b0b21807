/*
 * Loads a paged, filterable list of enrollments from the wallet service into Compose state, fills
 * in execution detail for some items, and lets the user confirm and abandon one enrollment.
 * restartLoad and refresh launch resolveStatus, which fetches the first page for the selected
 * filter and then calls fetchItems to fill in detail before writing state. loadMore appends later
 * pages by id. The requestGen counter is bumped on each first-page load and on each tab switch, so
 * coroutines that finish late compare their captured value and drop stale results.
 */
package app.ui.task

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.PageMerger
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.EnrollmentDetail
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class RewardViewModel(
    private val container: SdkHost
) : ViewModel() {

    /**
     * Each update replaces the whole snapshot through copy, which is what triggers recomposition.
     */
    var state by mutableStateOf(EnrollmentsState())
        private set
    /**
     * Holds only the first-page load. loadMore and refresh read it so they do not overlap a
     * running load.
     */
    private var loadJob: Job? = null
    /**
     * Coroutines capture this value before suspending and discard their result if it has changed
     * by the time they resume.
     */
    private var requestGen = 0

    private companion object {
        /**
         * Only items with one of these statuses get a getExecution call in fetchItems.
         */
        val VALID_STATUSES = setOf("SUBMITTED", "APPROVED", "REJECTED")
    }

    init {
        // Loading starts at construction, so the first screen does not wait for a call from the
        // UI.
        restartLoad()
    }

    fun clearMessage() {
        state = state.copy(message = null)
    }

    fun clearFlags() {
        state = state.copy(confirmCancelId = null)
    }

    /**
     * 撤销参与不会立刻放弃，而是先记下待确认的 enrollmentId，由界面弹出二次确认。
     */
    fun selectEnrollment(enrollmentId: String) {
        // Keeps the confirm target from changing while an abandon request is in flight.
        if (state.cancelling) return
        state = state.copy(message = null, confirmCancelId = enrollmentId)
    }

    fun forceRefresh() = refresh(showSpinner = true)

    fun refreshSilently() = refresh(showSpinner = false)

    /**
     * 放弃指定 enrollmentId 的参与，取消中的状态会阻止重复提交。
     */
    fun claimReward(enrollmentId: String) {
        if (state.cancelling) return
        // This is set before launching, so a second tap returns at the guard above.
        state = state.copy(cancelling = true)
        viewModelScope.launch {
            when (val result = container.walletService.abandonExecution(enrollmentId)) {
                is Result.Success -> {
                    state = state.copy(
                        message = "已放弃本次参与并释放名额，同一批次不可重新领取",
                        confirmCancelId = null,
                        cancelling = false
                    )
                    // After a successful abandon the first page is reloaded, and restartLoad
                    // cancels any load that is still running.
                    restartLoad()
                }
                is Result.Failure -> {
                    state = state.copy(
                        message = ErrorMapper.toMessage(result.error),
                        confirmCancelId = null,
                        cancelling = false
                    )
                }
            }
        }
    }

    fun loadMore() {
        val current = loadJob
        // Skips when a first-page load is running, there are no more pages, or a load is already
        // in progress.
        if (current?.isActive == true || !state.hasMore || state.loadingMore || state.loading) return
        state = state.copy(loadingMore = true, moreError = null)
        viewModelScope.launch {
            val nextPage = state.page + 1
            val statusAtStart = state.filterIndex
            val gen = requestGen
            val result = container.walletService.listExecutions(nextPage, status = filterLabelAt(statusAtStart))
            // If the tab changed while fetching, the page belongs to the old filter and is
            // dropped.
            if (statusAtStart != state.filterIndex) return@launch
            when (result) {
                is Result.Success -> {
                    val page = result.value
                    if (!page.matchesFilterKey(filterLabelAt(statusAtStart))) {
                        // A page that does not match the filter sends the view back to the first
                        // filter. That switch reloads only when the current index is not already
                        // 0.
                        selectPage(0)
                        return@launch
                    }
                    val details = fetchItems(page.items)
                    // A first-page load that started meanwhile has bumped requestGen, and
                    // appending now would mix pages from different loads.
                    if (gen != requestGen || statusAtStart != state.filterIndex) {
                        // On a tab change, selectPage has already cleared loadingMore.
                        if (statusAtStart == state.filterIndex) state = state.copy(loadingMore = false)
                        return@launch
                    }
                    state = state.copy(
                        filterKeys = page.filterKeys,
                        items = PageMerger.mergeById(state.items, details) { it.id },
                        page = page.page,
                        hasMore = page.hasMorePages,
                        loadingMore = false
                    )
                }
                is Result.Failure -> {
                    state = state.copy(
                        loadingMore = false,
                        moreError = ErrorMapper.toMessage(result.error)
                    )
                }
            }
        }
    }

    /**
     * 切换 tab 意味着远端过滤条件和第一页游标都变化，必须重新取
     * 第一页；用 generation 防止旧 tab 的响应覆盖新 tab。
     */
    fun selectPage(i: Int) {
        if (i == state.filterIndex) return
        // Bumping here makes in-flight requests for the old tab fail their generation check.
        requestGen++
        state = state.copy(filterIndex = i, moreError = null, hasMore = false, loadingMore = false)
        restartLoad()
    }

    private fun refresh(showSpinner: Boolean) {
        val current = loadJob
        // Unlike restartLoad, this refuses to run while another load is active instead of
        // cancelling it.
        if (current?.isActive == true || state.loadingMore) return
        state = state.copy(refreshing = showSpinner, moreError = null)
        loadJob = viewModelScope.launch { resolveStatus() }
    }

    fun restartLoad() {
        // Cancelling is cooperative: the old resolveStatus stops at its next suspension point.
        loadJob?.cancel()
        state = state.copy(error = null, moreError = null)
        loadJob = viewModelScope.launch { resolveStatus() }
    }

    /**
     * 状态为 SUBMITTED、APPROVED、REJECTED 的条目并发补取执行详情，
     * 取不到详情时保留列表里的原条目。
     */
    private suspend fun fetchItems(items: List<EnrollmentDetail>): List<EnrollmentDetail> = coroutineScope {
        // One async per item, and awaitAll returns the results in input order. A failed detail
        // result keeps the original list item.
        items.map { item ->
            async {
                if (item.status !in VALID_STATUSES) {
                    item
                } else {
                    when (val detail = container.walletService.getExecution(item.id)) {
                        is Result.Success -> detail.value
                        is Result.Failure -> item
                    }
                }
            }
        }.awaitAll()
    }

    private suspend fun resolveStatus() {
        // Example: requestGen is 3, so gen becomes 4. If selectPage then raises requestGen to 5,
        // this call returns at the checks below without writing state.
        val gen = ++requestGen
        val targetFilterIndex = state.filterIndex
        var result = container.walletService.listExecutions(status = filterLabelAt(targetFilterIndex))
        // 返回页与当前筛选不符时，改为不带筛选重取并回到第一个筛选项
        if (result is Result.Success && !result.value.matchesFilterKey(filterLabelAt(state.filterIndex))) {
            // The fallback request is sent without a filter and without a page argument.
            result = container.walletService.listExecutions()
            if (result is Result.Success) {
                state = state.copy(filterIndex = 0)
            }
        }
        // The filterIndex reset above is applied even when this check then discards the result.
        if (gen != requestGen) return
        when (result) {
            is Result.Success -> {
                val details = fetchItems(result.value.items)
                if (gen != requestGen) return
                state = state.copy(
                    filterKeys = result.value.filterKeys,
                    loading = false,
                    refreshing = false,
                    items = details,
                    page = result.value.page,
                    hasMore = result.value.hasMorePages,
                    error = null
                )
            }
            is Result.Failure -> {
                // With an empty list the error becomes the full-screen error. Otherwise the loaded
                // items stay and the error is shown as a transient message.
                val firstScreen = state.items.isEmpty()
                val message = ErrorMapper.toMessage(result.error)
                state = state.copy(
                    loading = false,
                    refreshing = false,
                    error = if (firstScreen) message else state.error,
                    message = if (firstScreen) state.message else message
                )
            }
        }
    }
}
