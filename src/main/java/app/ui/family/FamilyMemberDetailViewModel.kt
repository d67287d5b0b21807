/*
 * Holds the state of one family member's detail page: the member and a paged list of their
 * contributions, all fetched with familyApi.getMember. Page 1 is loaded on construction. refresh
 * replaces everything with a fresh page 1, and loadMore appends the next page. Both write one
 * immutable FamilyMemberDetailState into Compose state. A failed page 1 sets error, while a failed
 * next page sets moreError and keeps the list as it was.
 */
package app.ui.family

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.FamilyContribution
import app.model.FamilyMemberDetail
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** One member's detail: who they are and the contributions they brought into the family, paged. */
data class FamilyMemberDetailState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val detail: FamilyMemberDetail? = null,
    val records: List<FamilyContribution> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val isLoadingMore: Boolean = false,
    val moreError: String? = null,
    val error: String? = null,
)

class FamilyMemberDetailViewModel(
    private val container: SdkHost,
    private val memberId: String,
) : ViewModel() {
    /**
     * Compose-observed state that only this view model writes; each update swaps in a whole copy.
     */
    var uiState by mutableStateOf(FamilyMemberDetailState())
        private set
    /**
     * Handle of the latest launched load. refresh cancels it first, so an older response cannot
     * land on top of a newer page 1.
     */
    private var job: Job? = null

    init {
        refresh()
    }

    /** Reloads page 1; the detail already shown stays on screen while it loads. */
    fun refresh() {
        job?.cancel()
        // isRefreshing is true only when a detail is already on screen. On the very first load it
        // stays false while isLoading is true.
        uiState = uiState.copy(isLoading = true, isRefreshing = uiState.detail != null, isLoadingMore = false, moreError = null)
        job = viewModelScope.launch {
            // Page 1 success replaces the records wholesale and takes page and hasMore from the
            // response. Failure keeps the detail and records already shown and only sets error.
            uiState = when (val result = container.familyApi.getMember(memberId, 1, PAGE_SIZE)) {
                is Result.Success -> uiState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    detail = result.value,
                    records = result.value.records.items,
                    page = result.value.records.page,
                    hasMore = result.value.records.hasMorePages(),
                    error = null,
                )
                is Result.Failure -> uiState.copy(isLoading = false, isRefreshing = false, error = ErrorMapper.toMessage(result.error))
            }
        }
    }

    fun loadMore() {
        val state = uiState
        // Allows at most one next-page request at a time. It does nothing with no further pages,
        // during a page-1 load, or while another loadMore is running.
        if (!state.hasMore || state.isLoading || state.isLoadingMore) return
        uiState = state.copy(isLoadingMore = true, moreError = null)
        job = viewModelScope.launch {
            // Works from the snapshot taken above, so with page 2 shown it asks for page 3. It
            // appends, drops repeated ids, and on failure keeps page and hasMore so the next call
            // retries the same page.
            uiState = when (val result = container.familyApi.getMember(memberId, state.page + 1, PAGE_SIZE)) {
                is Result.Success -> uiState.copy(
                    isLoadingMore = false,
                    records = (uiState.records + result.value.records.items).distinctBy { it.id },
                    page = result.value.records.page,
                    hasMore = result.value.records.hasMorePages(),
                )
                is Result.Failure -> uiState.copy(isLoadingMore = false, moreError = ErrorMapper.toMessage(result.error))
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
