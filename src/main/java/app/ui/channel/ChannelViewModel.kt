/*
 * Keeps one Compose state object for the channel screen: the caller's profile, the leader tree, a
 * paged list of members or commissions, and an optional rate editor. refresh fetches profile and
 * tree together and then page 1; search clears the lists and reloads page 1; loadNextPage appends
 * the next page. The busy and saving flags let only one load or save run at a time, since entry
 * points return early while either is set. Editing needs the profile role "AGENT", and a
 * successful save closes the editor and runs refresh.
 */
package app.ui.channel

import app.auth.ChannelRepository
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiException
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.ChannelMember
import app.model.ChannelRates
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ChannelViewModel(
    private val container: SdkHost,
) : ViewModel() {
    /**
     * Each change replaces the whole object through copy, so Compose sees a new value, and only
     * this class can assign it.
     */
    var state by mutableStateOf(ChannelListState())
        private set

    init {
        // The profile is still null here, so this first refresh sets loading rather than
        // refreshing.
        refresh()
    }

    /**
     * The defaults reuse the current filters, so a caller can change one filter and keep the
     * others.
     */
    fun search(leaderId: String? = state.leaderId, keyword: String = state.keyword, showCommissions: Boolean = state.showCommissions) {
        if (state.busy || state.saving) {
            return
        }
        // page is reset to 0 and the lists emptied so that the page 1 response replaces them
        // instead of appending.
        state = state.copy(
            busy = true,
            members = emptyList(),
            commissions = emptyList(),
            leaderId = leaderId,
            keyword = keyword,
            showCommissions = showCommissions,
            page = 0,
            hasMore = false,
            error = null,
            moreError = null,
        )
        viewModelScope.launch {
            loadPage(1)
        }
    }

    fun loadNextPage() {
        if (state.busy || state.saving || !state.hasMore) {
            return
        }
        // busy is set before launching, so a repeated scroll callback returns early instead of
        // requesting the same page twice.
        state = state.copy(busy = true, moreError = null)
        viewModelScope.launch {
            // Other loads are blocked while busy, so page still holds the last loaded page; after
            // page 2 this requests 3.
            loadPage(state.page + 1)
        }
    }

    fun refresh() {
        if (state.busy || state.saving) {
            return
        }
        // With no profile yet the screen shows a full loading state; once one exists, a reload
        // only shows refreshing over the old data.
        state = state.copy(
            loading = state.profile == null,
            busy = true,
            refreshing = state.profile != null,
            error = null,
            moreError = null,
        )
        viewModelScope.launch {
            // Both requests start at once. The tree result is awaited only if the profile request
            // succeeds.
            val meDeferred = async { container.channelRepository.fetchMe() }
            val treeDeferred = async { container.channelRepository.fetchLeaderTree() }
            when (val me = meDeferred.await()) {
                is Result.Failure -> {
                    showError(me.error)
                    return@launch
                }
                is Result.Success -> {
                    val tree = treeDeferred.await()
                    when (tree) {
                        is Result.Failure -> {
                            showError(tree.error)
                            return@launch
                        }
                        is Result.Success -> {
                            state = state.copy(
                                profile = me.value,
                                leaders = tree.value,
                                leaderId = state.leaderId?.takeIf { id -> tree.value.any { it.id == id } },
                            )
                        }
                    }
                }
            }
            // This is reached only when both requests succeed, and busy stays true until loadPage
            // or showError clears it.
            loadPage(1)
        }
    }

    fun selectLeader(leader: Leader) {
        if (state.profile?.role != "AGENT" || state.busy) {
            return
        }
        state = state.copy(
            editor = ChannelEditor(name = leader.name, leaderId = leader.id, rates = leader.rates),
            editError = null,
        )
    }

    fun selectMember(member: ChannelMember) {
        if (state.profile?.role != "AGENT" || !member.canPromote || state.busy) {
            return
        }
        // An editor holding only userId makes submitRates add a new leader; one with leaderId
        // updates that leader's rates.
        state = state.copy(editor = ChannelEditor(name = member.nickname, userId = member.id), editError = null)
    }

    fun resetState() {
        // The editor cannot be closed while a save is in flight.
        if (!state.saving) {
            state = state.copy(editor = null, editError = null)
        }
    }

    fun submitRates(rates: ChannelRates) {
        val editor = state.editor ?: return
        if (state.saving || state.profile?.role != "AGENT") {
            return
        }
        state = state.copy(saving = true, editError = null)
        viewModelScope.launch {
            val result = editor.leaderId?.let { leaderId ->
                container.channelRepository.updateLeaderRates(leaderId, rates)
            } ?: container.channelRepository.addLeader(editor.userId ?: return@launch, rates)
            when (result) {
                is Result.Failure -> {
                    // Auth errors go through showError, which replaces the whole state. Other
                    // errors stay inside the open editor as editError, so the user can retry.
                    if (result.error.subCode == 401 || result.error.subCode == 403) {
                        showError(result.error)
                    } else {
                        state = state.copy(saving = false, editError = ErrorMapper.toMessage(result.error))
                    }
                }
                is Result.Success -> {
                    // saving must be false before refresh runs, because refresh returns early
                    // while saving is set.
                    state = state.copy(saving = false, editor = null)
                    refresh()
                }
            }
        }
    }

    // The names the channel screen calls.
    fun more() = loadNextPage()
    fun query(leaderId: String? = state.leaderId, keyword: String = state.keyword, showCommissions: Boolean = state.showCommissions) =
        search(leaderId, keyword, showCommissions)
    fun editMember(member: ChannelMember) = selectMember(member)
    fun editLeader(leader: Leader) = selectLeader(leader)
    fun save(rates: ChannelRates) = submitRates(rates)
    fun dismissEditor() = resetState()

    /**
     * showCommissions chooses which list is loaded. Page 1 replaces the list, and later pages
     * append with distinctBy on id, so an item returned again on a shifted page appears once.
     */
    private suspend fun loadPage(page: Int) {
        if (state.showCommissions) {
            when (val result = container.channelRepository.fetchCommissions(page)) {
                is Result.Failure -> showError(result.error, append = page > 1)
                is Result.Success -> state = state.copy(
                    busy = false,
                    refreshing = false,
                    loading = false,
                    commissions = if (page == 1) {
                        result.value.items
                    } else {
                        (state.commissions + result.value.items).distinctBy { it.id }
                    },
                    page = page,
                    hasMore = result.value.hasMorePages(),
                    error = null,
                    moreError = null,
                )
            }
            return
        }
        when (val result = container.channelRepository.fetchMembers(page, state.leaderId, state.keyword)) {
            is Result.Failure -> showError(result.error, append = page > 1)
            is Result.Success -> state = state.copy(
                busy = false,
                refreshing = false,
                loading = false,
                members = if (page == 1) {
                    result.value.items
                } else {
                    (state.members + result.value.items).distinctBy { it.id }
                },
                page = page,
                hasMore = result.value.hasMorePages(),
                error = null,
                moreError = null,
            )
        }
    }

    /**
     * With append, a failed next page keeps the existing error and list and sets only moreError.
     * Otherwise the error goes to error and moreError is cleared. Either way the busy flags are
     * cleared so the user can retry.
     */
    private fun showError(error: Throwable, append: Boolean = false) {
        // Authorization failures discard everything loaded so far.
        if (error.subCode == 401 || error.subCode == 403) {
            // A fresh ChannelListState drops the profile, lists, filters and editor loaded so far.
            state = ChannelListState(loading = false, error = ErrorMapper.toMessage(error))
            return
        }
        state = state.copy(
            busy = false,
            refreshing = false,
            loading = false,
            error = if (append) state.error else ErrorMapper.toMessage(error),
            moreError = if (append) ErrorMapper.toMessage(error) else null,
        )
    }
}

/** The channel page's member search runs on the same view model. */
typealias MemberSearchViewModel = ChannelViewModel

// The repository calls under the names this view model uses.
private suspend fun ChannelRepository.fetchMe() = getMe()
private suspend fun ChannelRepository.fetchLeaderTree() = getTree()
/**
 * A null leader filter is sent as an empty string.
 */
private suspend fun ChannelRepository.fetchMembers(page: Int, leaderId: String?, keyword: String) = getMembers(page, leaderId.orEmpty(), keyword)
private suspend fun ChannelRepository.fetchCommissions(page: Int) = getCommissions(page)
/**
 * Exceptions that are not ApiException give null, so they are never treated as authorization
 * failures.
 */
private val Throwable.subCode: Int? get() = (this as? ApiException)?.subCode
