/*
 * Loads an invitee list screen: an info request and the first page of invitees run concurrently in
 * one coroutine, and later pages are appended on demand. Every result lands in a single Compose
 * state holder, and each update is built as a copy of the latest snapshot. The private loading
 * flag blocks a second initial load while one is in flight, and loadNextPage also refuses to run
 * during it. Page size is read from the brand style's invite page model each time a request is
 * built. The extension shims at the end map the names used here onto the SdkHost, repository, page
 * and style members.
 */
package app.invite

import app.auth.InviteRepository
import app.invite2.StyleCache
import app.model.JsonWrapper
import app.model.Page
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.PageMerger
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.BrandStyle
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 邀请明细.
 *
 * 拆两路并发:
 *  - 顶部信息区 [RewardService.getMyInvite]
 *  - 明细列表分页 [RewardService.listInvitees]
 *
 * 信息请求失败时沿用当前信息; 首页分页失败时展示错误文案.
 */
public class InviteListViewModel(
    private val container: SdkHost,
    private val uiConfig: () -> BrandStyle = { createUiConfig(container) },
) : ViewModel() {

    // Holds the whole screen state; every change replaces it with a copy so Compose observers see
    // a new value.
    private val uiState = mutableStateOf(InviteDetailState())

    public val state: InviteDetailState get() = uiState.value

    // Set before launching and cleared only after the state update, so it blocks re-entry into
    // loadInitial and also keeps loadNextPage from merging into a list that is about to be
    // replaced.
    private var loading = false

    init {
        loadInitial()
    }

    private fun loadInitial() {
        if (loading) return
        loading = true
        // Clears both error messages up front so a retry does not keep showing the previous
        // failure.
        uiState.value = state.copy(error = null, moreError = null)
        viewModelScope.launch {
            val repository = container.rewardService
            // Two calls, fetched in parallel.
            val infoDeferred = async { repository.getMyInvite() }
            val pageDeferred = async {
                // The size is read from the brand style at request time, so a style change affects
                // the next request; the initial load always asks for page 1.
                val pageSize = uiConfig().getPageModel("invite").getInt("records_count")
                repository.listInvitees(1, pageSize)
            }
            val infoResult = infoDeferred.await()
            val pageResult = pageDeferred.await()
            // A failed info call keeps the invite already in state instead of clearing it; on the
            // first load that is the InviteDetailState default.
            val invite = (infoResult as? Result.Success)?.value ?: state.invite
            // Only the page result decides between list and error; a failed info call never
            // produces an error message.
            uiState.value = when (pageResult) {
                is Result.Success -> {
                    val p = pageResult.value
                    state.copy(
                        loading = false, refreshing = false,
                        invite = invite,
                        invitees = p.items,
                        page = p.page,
                        hasMore = p.hasMorePages,
                    )
                }
                is Result.Failure -> {
                    state.copy(
                        loading = false,
                        refreshing = false,
                        invite = invite,
                        error = ErrorMapper.toMessage(pageResult.error),
                    )
                }
            }
            loading = false
        }
    }

    public fun refresh() {
        if (loading || state.loadingMore) return
        // refreshing is cleared by loadInitial once both calls finish; the loadingMore check keeps
        // a refresh from running while a next page is in flight.
        uiState.value = state.copy(refreshing = true)
        loadInitial()
    }

    /** 滚到底续拉下一页 */
    public fun loadNextPage() {
        // hasMore turns false after the last page, which stops further requests.
        if (!state.hasMore || state.loadingMore || state.loading || loading) return
        uiState.value = state.copy(loadingMore = true, moreError = null)
        viewModelScope.launch {
            val repository = container.rewardService
            // Example: after page 2 has been merged, this requests page 3 with the current page
            // size.
            val nextPage = state.page + 1
            val pageSize = uiConfig().getPageModel("invite").getInt("records_count")
            val result = repository.listInvitees(nextPage, pageSize)
            when (result) {
                is Result.Success -> {
                    val p = result.value
                    // State is read again after the suspend point so that fields changed in the
                    // meantime are kept in the copy.
                    val current = state
                    // New items are merged into the existing list by PageMerger keyed on userId,
                    // and page and hasMore come from the new page.
                    uiState.value = current.copy(
                        invitees = PageMerger.mergeById(
                            current.invitees, p.items,
                        ) { e -> e.userId },
                        page = p.page,
                        hasMore = p.hasMorePages,
                        loadingMore = false,
                    )
                }
                is Result.Failure -> {
                    // The loaded list and page number are kept and only the footer error is set,
                    // so calling loadNextPage again requests the same page.
                    uiState.value = state.copy(
                        loadingMore = false,
                        moreError = ErrorMapper.toMessage(result.error),
                    )
                }
            }
        }
    }

    private companion object {
        /**
         * Default source for uiConfig: the style held in the host's style cache, read again on
         * every call.
         */
        private fun createUiConfig(container: SdkHost): BrandStyle {
            return container.cacheFetcher.currentBrandStyle()
        }
    }

    // The names the invitee-records route calls.
    public fun load(): Unit = loadInitial()
    // load and loadMore delegate directly, so they share the same guards as loadInitial and
    // loadNextPage.
    public fun loadMore(): Unit = loadNextPage()
}

// The service names this view model was written against, on the SdkHost members that hold them.
private val SdkHost.rewardService get() = inviteRepository
private fun JsonWrapper.getInt(key: String): Int = readInt(key)
/**
 * Page and size are passed unchanged to getInvitees.
 */
private suspend fun InviteRepository.listInvitees(page: Int, pageSize: Int) = getInvitees(page, pageSize)
private val <T> Page<T>.hasMorePages: Boolean get() = hasMorePages()
private val SdkHost.cacheFetcher get() = styleCache
private fun StyleCache.currentBrandStyle() = style

