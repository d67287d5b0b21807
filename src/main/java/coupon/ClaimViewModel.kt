/*
 * Holds a single CouponScreenState and changes it only by copying. load, refresh, loadMore and
 * selectCategory all lead into loadPage, which picks the service call by mode and folds the result
 * or a failure back into state. The loading, refreshing and loadingMore flags act as guards, so a
 * call made while a matching request is out returns early. claim() sends the shown activity with a
 * request id that is kept until the claim succeeds, and leaves a redirect in state for the screen
 * to open and clear.
 */
package coupon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 优惠券页面的 ViewModel：mode 为 activities（活动列表）、activity（活动详情）、claims（我的领取）、
 * claim（领取详情）之一；两个详情模式的 id 来自路由参数。
 */
class ClaimViewModel(
    private val container: SdkHost,
    private val mode: String,
    private val id: String?,
) : ViewModel() {

    var state by mutableStateOf(CouponScreenState(mode = mode))
        private set

    // Category keys in the order of state.categories; index 0 of the filter row is "全部".
    private var categoryKeys: List<String> = emptyList()

    // One request id per activity claim, so a retried claim after a lost answer is not counted twice.
    private var claimRequestId: String? = null

    // Bumped on each category change; an activities answer started under an older value is dropped.
    private var categoryGeneration = 0

    /**
     * Kotlin runs this after the fields above it are set, so the first request starts as soon as
     * the model is created.
     */
    init {
        load()
    }

    fun load() {
        if (state.loading) return
        // During a refresh, loading stays false so the shown list stays visible while refreshing
        // marks the request. Both paths clear the old error and pageError.
        state = state.copy(loading = !state.refreshing, error = null, pageError = null)
        viewModelScope.launch { loadPage(1) }
    }

    fun refresh() {
        if (state.loading || state.refreshing) return
        state = state.copy(refreshing = true)
        load()
    }

    fun loadMore() {
        if (state.loading || state.loadingMore || !state.hasMore) return
        state = state.copy(loadingMore = true, pageError = null)
        // The next page number comes from the page the server last reported, which loadPage stores
        // in state.page.
        viewModelScope.launch { loadPage(state.page + 1) }
    }

    fun selectCategory(index: Int) {
        if (index == state.categoryIndex || state.loading) return
        // The guard does not block a refresh or loadMore already in flight, so this bump is what
        // makes loadPage drop their answer.
        categoryGeneration++
        state = state.copy(
            categoryIndex = index, activities = emptyList(), page = 0, hasMore = false,
            refreshing = false, loadingMore = false,
        )
        // With the list emptied and page at 0, load() asks for page 1, which replaces the list.
        load()
    }

    fun claim() {
        val activity = state.activity ?: return
        if (state.claiming) return
        // A claim that failed keeps its id, so a retry after a lost answer carries the same id. A
        // new id is made only after a success.
        val requestId = claimRequestId ?: UUID.randomUUID().toString().also { claimRequestId = it }
        state = state.copy(claiming = true, pageError = null)
        viewModelScope.launch {
            when (val result = container.couponService.claimCoupon(activity.id, requestId)) {
                is Result.Success -> {
                    claimRequestId = null
                    // Setting canClaim to false stops a second claim of the same activity. The
                    // redirect stays in state until the screen calls consumeRedirect.
                    state = state.copy(claiming = false, redirect = result.value, activity = activity.copy(canClaim = false))
                }
                is Result.Failure -> state = state.copy(claiming = false, pageError = ErrorMapper.toMessage(result.error))
            }
        }
    }

    /** 跳转链接已打开 */
    fun consumeRedirect() {
        state = state.copy(redirect = null)
    }

    fun consumePageError() {
        state = state.copy(pageError = null)
    }

    private suspend fun loadPage(page: Int) {
        // Any mode other than the three named here loads the activity list.
        when (mode) {
            "activity" -> {
                val result = container.couponService.fetchActivityDetail(id.orEmpty())
                state = when (result) {
                    is Result.Success -> state.copy(loading = false, refreshing = false, activity = result.value)
                    is Result.Failure -> failed(page, result.error)
                }
            }
            "claim" -> {
                val result = container.couponService.fetchClaimDetail(id.orEmpty())
                state = when (result) {
                    is Result.Success -> state.copy(loading = false, refreshing = false, claim = result.value)
                    is Result.Failure -> failed(page, result.error)
                }
            }
            "claims" -> {
                val result = container.couponService.fetchClaims(page)
                state = when (result) {
                    is Result.Success -> state.copy(
                        loading = false, refreshing = false, loadingMore = false,
                        claims = if (page == 1) result.value.items else (state.claims + result.value.items).distinctBy { it.id },
                        page = result.value.page,
                        hasMore = result.value.hasMorePages(),
                    )
                    is Result.Failure -> failed(page, result.error)
                }
            }
            else -> {
                // Index 0 of the filter row is 全部, so index 1 maps to categoryKeys[0]. Index 0
                // gives getOrNull(-1), which is null and means no category filter.
                val category = categoryKeys.getOrNull(state.categoryIndex - 1)
                val generation = categoryGeneration
                val result = container.couponService.fetchActivities(page, category)
                // selectCategory has already reset refreshing and loadingMore, so dropping this
                // answer leaves no flag stuck on.
                if (generation != categoryGeneration) return
                state = when (result) {
                    is Result.Success -> {
                        // The server's filters name the categories; an answer without them keeps the
                        // row that is showing.
                        val filters = result.value.filters
                        // Keys and labels are replaced together, so the index mapping above stays
                        // aligned with the row that is shown.
                        if (filters.isNotEmpty()) categoryKeys = filters.map { it.key }
                        state.copy(
                            loading = false, refreshing = false, loadingMore = false,
                            categories = if (filters.isNotEmpty()) filters.map { it.label } else state.categories,
                            activities = if (page == 1) result.value.items else (state.activities + result.value.items).distinctBy { it.id },
                            page = result.value.page,
                            hasMore = result.value.hasMorePages(),
                        )
                    }
                    is Result.Failure -> failed(page, result.error)
                }
            }
        }
    }

    // A later page or a pull refresh keeps what is shown and reports the failure; a first load shows
    // the error page.
    private fun failed(page: Int, error: Throwable): CouponScreenState {
        val message = ErrorMapper.toMessage(error)
        // Example: a failed page 2 keeps the list and sets pageError, while a failed first load
        // with no refresh out sets error. During a refresh, loading is already false, so only the
        // other two flags are cleared.
        return if (page > 1 || state.refreshing) {
            state.copy(loadingMore = false, refreshing = false, pageError = message)
        } else {
            state.copy(loading = false, error = message)
        }
    }
}
