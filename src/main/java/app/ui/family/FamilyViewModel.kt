/*
 * Holds the state of a family screen and changes it through coroutine calls on
 * container.eventService. It loads the caller's family, pages through members and funds, and
 * creates, joins, previews, leaves, extracts from and dissolves a family. Most changes assign a
 * modified copy to uiState, which Compose observes. uiState.busy and the private flags loading,
 * paging and fundsPaging stop overlapping requests from starting. Extract and dissolve requests
 * carry a random idempotency key and are saved through prefsCache before they are sent, so a
 * retryable failure resends the same request and key, while a success or a non-retryable failure
 * deletes it.
 */
package app.ui.family

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.PageMerger
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.config.AppConfig
import app.model.BrandStyle
import app.model.FamilyFundRow
import app.model.FamilyMemberRow
import app.ui.components.formatCompactInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * uiConfig is a supplier that is called again on every members request, so the member page size
 * follows whatever style it returns at that moment.
 */
class FamilyViewModel(
    private val container: SdkHost,
    private val uiConfig: () -> BrandStyle
) : ViewModel() {
    companion object {
        /**
         * Funds use this fixed page size, while members read theirs from the style's "family"
         * section under "members_page_size".
         */
        private const val FUND_PAGE_SIZE = 20
    }

    /**
     * Guards loadFamilyData against a second concurrent run. reloadFamilyIfIdle also checks paging
     * and fundsPaging.
     */
    private var loading = false
    private var paging = false
    private var fundsPaging = false
    /**
     * These in-memory copies of the pending requests mirror the entries stored in prefsCache under
     * the kinds "extract" and "dissolve". cacheRequests reloads both from prefsCache.
     */
    private var extractRequest: JSONObject? = null
    private var dissolveRequest: JSONObject? = null
    /**
     * Captured once at construction. Extract and dissolve refuse to run when it is null or no
     * longer equals the current account key, so a request is never sent for a different account
     * than the one the screen was opened with.
     */
    private val accountKey = container.prefsCache.currentAccountKey()
    /**
     * Because it is mutableStateOf, each assignment of a new copy triggers recomposition of any
     * readers.
     */
    var uiState by mutableStateOf(FamilyState())
        private set

    /**
     * The first load starts as soon as the view model is built.
     */
    init {
        loadFamilyData()
    }

    fun setInviteCode(value: String) {
        // Caps the name at 12 characters. createFamily additionally requires at least 2 characters
        // after trimming.
        uiState = uiState.copy(createName = value.take(12))
    }

    fun setInputText(value: String) {
        // Input is locked while busy or while a saved extract request exists, so the amount shown
        // stays equal to the amount that will be resent.
        if (uiState.busy || uiState.hasExtractRequest) return
        uiState = uiState.copy(inputText = value, extractError = null)
    }

    fun setDigitsOnly(value: String) {
        // Keeps at most 8 digits, for example "12-34 5678 9" becomes "12345678". The old peek
        // result and error are dropped because they belonged to the previous code.
        uiState = uiState.copy(joinNo = value.filter(Char::isDigit).take(8), joinError = null, joinPeek = null)
    }

    fun clearInputText() {
        uiState = uiState.copy(showCreate = true, createName = "")
    }

    fun hideDialog() {
        uiState = uiState.copy(showDetails = true)
    }

    fun clearDialogMessage() {
        uiState = uiState.copy(showJoin = true, joinNo = "", joinError = null, joinPeek = null)
    }

    fun reloadFamilyIfIdle() {
        // Sets refreshing here. Both branches of loadFamilyData clear it when they finish.
        if (uiState.refreshing || loading || paging || fundsPaging) return
        uiState = uiState.copy(refreshing = true)
        loadFamilyData()
    }

    fun loadNextMembersPage() {
        // The flag is set synchronously before the launch, so a second call made before the
        // coroutine runs returns at this check. For example, with membersPage 1 the next request
        // asks for page 2.
        if (!uiState.membersHasNext || uiState.busy || loading || paging) return
        paging = true
        val nextPage = uiState.membersPage + 1
        uiState = uiState.copy(membersLoadingMore = true, membersError = null)
        viewModelScope.launch {
            try {
                loadMembersPage(nextPage)
            } finally {
                // Runs in finally so the flag and spinner are reset even when the request throws
                // or the scope is cancelled.
                paging = false
                uiState = uiState.copy(membersLoadingMore = false)
            }
        }
    }

    fun loadNextFundsPage() {
        // Mirrors loadNextMembersPage, using a separate flag so that funds and members can page at
        // the same time.
        if (!uiState.fundsHasNext || uiState.busy || loading || fundsPaging) return
        fundsPaging = true
        val nextPage = uiState.fundsPage + 1
        uiState = uiState.copy(fundsLoadingMore = true, fundsError = null)
        viewModelScope.launch {
            try {
                loadFundsPage(nextPage)
            } finally {
                fundsPaging = false
                uiState = uiState.copy(fundsLoadingMore = false)
            }
        }
    }

    fun createFamily() {
        val name = uiState.createName.trim()
        // The length is checked after trimming, so " a " becomes "a" with length 1 and is
        // rejected.
        if (uiState.busy || name.length < 2) return
        uiState = uiState.copy(busy = true)
        viewModelScope.launch {
            when (val result = container.eventService.createFamily(name)) {
                is Result.Success -> {
                    val family = result.value
                    uiState = uiState.copy(
                        busy = false,
                        me = family,
                        hint = "家庭已创建，编号 ${family.family?.familyNo.orEmpty()}",
                        showCreate = false,
                        createName = ""
                    )
                    // After creation, the first pages of members and funds are reloaded.
                    loadFamilyState(force = true)
                }

                is Result.Failure ->
                    uiState = uiState.copy(busy = false, hint = ErrorMapper.message(result.error))
            }
        }
    }

    fun joinFamily() {
        val code = uiState.joinNo
        // Only an 8-digit code, the most setDigitsOnly allows, is submitted.
        if (uiState.busy || code.length != 8) return
        uiState = uiState.copy(busy = true)
        viewModelScope.launch {
            when (val result = container.eventService.joinFamily(code)) {
                is Result.Success -> {
                    val family = result.value
                    uiState = uiState.copy(
                        busy = false,
                        me = family,
                        hint = "已加入「${family.family?.name.orEmpty()}」",
                        showJoin = false,
                        joinNo = "",
                        joinError = null
                    )
                    loadFamilyState(force = true)
                }

                is Result.Failure ->
                    uiState = uiState.copy(busy = false, joinError = ErrorMapper.message(result.error))
            }
        }
    }

    fun acceptInvite() {
        val code = uiState.joinNo
        // No busy check applies here. Instead, the answer is applied only if the code and dialog
        // are unchanged when it returns.
        if (code.length != 8) return
        viewModelScope.launch {
            val result = container.eventService.peekFamily(code)
            // Ignore the answer when the code was edited or the join dialog closed meanwhile
            if (uiState.joinNo == code && uiState.showJoin) {
                when (result) {
                    is Result.Success -> {
                        val peek = result.value
                        uiState = uiState.copy(
                            joinError = if (peek.canJoin) null else peek.reasonMessage,
                            joinPeek = peek
                        )
                    }
                    is Result.Failure ->
                        uiState = uiState.copy(joinError = ErrorMapper.message(result.error))
                }
            }
        }
    }

    fun leaveFamily() {
        if (uiState.busy) return
        uiState = uiState.copy(busy = true)
        viewModelScope.launch {
            when (val result = container.eventService.leaveFamily()) {
                is Result.Success -> {
                    // The member and fund lists are emptied locally instead of being reloaded.
                    uiState = uiState.copy(
                        busy = false,
                        me = result.value,
                        members = emptyList(),
                        funds = emptyList(),
                        hint = "已退出家庭",
                        showLeaveConfirm = false
                    )
                }
                is Result.Failure ->
                    uiState = uiState.copy(
                        busy = false,
                        hint = ErrorMapper.message(result.error),
                        showLeaveConfirm = false
                    )
            }
        }
    }

    fun extractPoints() {
        if (uiState.busy) return
        // uiState.meName is the key under which the pending extract request is saved and loaded.
        val userNo = uiState.meName
        if (accountKey == null || container.prefsCache.currentAccountKey() != accountKey) {
            uiState = uiState.copy(extractError = "账户已变化，请返回后重新打开家庭")
            return
        }
        if (userNo.isEmpty()) return
        // When nothing is held in memory, the request is looked up in prefsCache first, so a
        // request saved earlier is preferred over typed input.
        if (extractRequest == null) cacheRequests(userNo)
        // A new request is built only when none is pending. It requires no amountError and input
        // that parses as an Int, so for example "abc" or "1.5" returns silently.
        val request = extractRequest ?: run {
            if (uiState.amountError != null) return
            val sourceAmount = uiState.inputText.trim().toIntOrNull() ?: return
            val created = JSONObject()
                .put("amount", sourceAmount)
                .put("idempotency_key", "family-" + UUID.randomUUID().toString().replace("-", ""))
            // The request is stored before anything is sent. If saving fails nothing is sent, and
            // return@extractPoints leaves the whole function because run is inline.
            if (!container.prefsCache.savePendingRequest("extract", userNo, accountKey, created)) {
                uiState = uiState.copy(extractError = "无法保存本次提取请求，请稍后重试")
                return@extractPoints
            }
            extractRequest = created
            created
        }
        uiState = uiState.copy(busy = true, extractError = null)
        viewModelScope.launch {
            // Amount and key are read from the stored request, so a retry sends exactly the same
            // idempotency key as the first attempt.
            when (val result = container.eventService.extractFunds(
                request.getInt("amount"),
                request.getString("idempotency_key")
            )) {
                is Result.Success -> {
                    val value = result.value
                    extractRequest = null
                    // Saving null removes the stored extract request for this user and account.
                    container.prefsCache.savePendingRequest("extract", userNo, accountKey, null)
                    // The checks run in order: a "held" kind wins, then already, and otherwise the
                    // returned amount is formatted with the brand name.
                    val message = when {
                        value.kind == "held" -> "家庭提取已受理，奖励待风控复核"
                        value.already -> "暂无可提取资金"
                        else -> {
                            val amountText = formatCompactInt(value.amount)
                            "已提取 $amountText ${AppConfig.brandName}到可用${AppConfig.brandName}"
                        }
                    }
                    uiState = uiState.copy(
                        busy = false,
                        hint = message,
                        showExtract = false,
                        inputText = "",
                        hasExtractRequest = false
                    )
                    // loadSummary refreshes me and, when the family is enabled, the lists.
                    loadSummary()
                }

                is Result.Failure -> {
                    // Keep the saved request for a retry when the failure may be transient
                    val retryable = result.error.code < 0 ||
                        (result.error.subCode ?: 0) >= 500
                    // For example, a negative code is retryable, code 400 with subCode null counts
                    // as 0 and is not retryable, and subCode 503 is retryable. Only a
                    // non-retryable failure deletes the saved request.
                    if (!retryable) {
                        extractRequest = null
                        container.prefsCache.savePendingRequest("extract", userNo, accountKey, null)
                    }
                    // When hasExtractRequest is true, setInputText and updateCountText ignore
                    // edits until the pending request is resolved.
                    uiState = uiState.copy(
                        busy = false,
                        hasExtractRequest = retryable,
                        extractError = ErrorMapper.message(result.error)
                    )
                }
            }
        }
    }

    private fun loadFamilyData() {
        if (loading) return
        loading = true
        // Only error is cleared here. The loading field of the state is set false when the call
        // returns.
        uiState = uiState.copy(error = null)
        viewModelScope.launch {
            when (val result = container.eventService.getMe()) {
                is Result.Success -> {
                    uiState = uiState.copy(loading = false, me = result.value, noFamily = false)
                    // Pending requests are loaded here keyed by the returned family number, not by
                    // meName.
                    cacheRequests(result.value.family?.familyNo ?: "")
                    if (result.value.enabled) {
                        // join keeps loading and refreshing set until both first pages have
                        // arrived.
                        loadFamilyState(force = true).join()
                    }
                }
                is Result.Failure -> {
                    // Error code 80000 alone clears me and sets noFamily. Any other failure keeps
                    // the previous me.
                    val missing = result.error.code == 80000
                    uiState = uiState.copy(
                        loading = false,
                        refreshing = false,
                        me = if (missing) null else uiState.me,
                        noFamily = missing,
                        error = ErrorMapper.message(result.error)
                    )
                    // The flag is reset here because return@launch skips the shared reset at the
                    // end.
                    loading = false
                    return@launch
                }
            }
            uiState = uiState.copy(refreshing = false)
            loading = false
        }
    }

    /**
     * Fetches the first page of members and funds concurrently. It returns the Job so that
     * loadFamilyData can wait for it.
     */
    private fun loadFamilyState(force: Boolean): Job {
        return viewModelScope.launch {
            val membersDeferred = async {
                container.eventService.getMembers(1, uiConfig().section("family").getInt("members_page_size"))
            }
            val fundsDeferred = async { container.eventService.getFunds(1, FUND_PAGE_SIZE) }
            // Both results are awaited before the state changes, and each is handled on its own,
            // so one list failing still lets the other update.
            val membersResult = membersDeferred.await()
            val fundsResult = fundsDeferred.await()
            val membersError = when (membersResult) {
                is Result.Failure -> ErrorMapper.message(membersResult.error)
                else -> null
            }
            val fundsError = when (fundsResult) {
                is Result.Failure -> ErrorMapper.message(fundsResult.error)
                else -> null
            }
            val membersPage = when (membersResult) {
                is Result.Success -> membersResult.value
                else -> null
            }
            val fundsPage = when (fundsResult) {
                is Result.Success -> fundsResult.value
                else -> null
            }
            // A failed list keeps its previous items, total and page, but its HasNext becomes
            // false, which stops paging until a later load succeeds.
            uiState = uiState.copy(
                members = membersPage?.items ?: uiState.members,
                membersTotal = membersPage?.total ?: uiState.membersTotal,
                membersHasNext = membersPage?.hasMore ?: false,
                funds = fundsPage?.items ?: uiState.funds,
                fundsTotal = fundsPage?.total ?: uiState.fundsTotal,
                fundsHasNext = fundsPage?.hasMore ?: false,
                membersPage = membersPage?.page ?: uiState.membersPage,
                fundsPage = fundsPage?.page ?: uiState.fundsPage,
                membersError = membersError,
                fundsError = fundsError
            )
        }
    }

    private suspend fun loadMembersPage(page: Int) {
        when (val result = container.eventService.getMembers(page, uiConfig().section("family").getInt("members_page_size"))) {
            is Result.Success -> {
                // The new page is merged into the current list using memberId as the key.
                val merged = PageMerger.mergeById(uiState.members, result.value.items, ::getMemberName)
                uiState = uiState.copy(
                    members = merged,
                    membersTotal = result.value.total,
                    membersHasNext = result.value.hasMore,
                    membersPage = result.value.page,
                    membersError = null
                )
            }
            is Result.Failure -> uiState = uiState.copy(membersError = ErrorMapper.message(result.error))
        }
    }

    private suspend fun loadFundsPage(page: Int) {
        when (val result = container.eventService.getFunds(page, FUND_PAGE_SIZE)) {
            is Result.Success -> {
                uiState = uiState.copy(
                    funds = PageMerger.mergeById(uiState.funds, result.value.items, ::getRequestLabel),
                    fundsTotal = result.value.total,
                    fundsHasNext = result.value.hasMore,
                    fundsPage = result.value.page,
                    fundsError = null
                )
            }
            is Result.Failure -> uiState = uiState.copy(fundsError = ErrorMapper.message(result.error))
        }
    }

    private fun loadSummary() {
        viewModelScope.launch {
            when (val result = container.eventService.getMe()) {
                is Result.Success -> {
                    uiState = uiState.copy(me = result.value)
                    // The reload is started without waiting, and a failed getMe leaves the current
                    // state unchanged.
                    if (result.value.enabled) loadFamilyState(force = true)
                }
                is Result.Failure -> Unit
            }
        }
    }

    fun refreshCache() {
        val userNo = uiState.meName
        // Pending requests are loaded before the confirm dialog opens, so hasDissolveRequest
        // reflects what is saved.
        cacheRequests(userNo)
        uiState = uiState.copy(showDissolveConfirm = true)
    }

    fun refreshAmountText() {
        val userNo = uiState.meName
        cacheRequests(userNo)
        // The dialog is prefilled with a saved request's amount, or left empty when there is none.
        val amount = extractRequest?.getInt("amount")?.toString().orEmpty()
        uiState = uiState.copy(showExtract = true, inputText = amount, extractError = null)
    }

    fun clearMessage() {
        uiState = uiState.copy(showLeaveConfirm = true)
    }

    fun hideLeaveConfirm() {
        uiState = uiState.copy(showLeaveConfirm = false)
    }

    private fun cacheRequests(userNo: String) {
        // Both fields are overwritten from prefsCache, so each becomes null when nothing is
        // stored.
        extractRequest = container.prefsCache.loadPendingRequest("extract", userNo, accountKey)
        dissolveRequest = container.prefsCache.loadPendingRequest("dissolve", userNo, accountKey)
        uiState = uiState.copy(
            hasExtractRequest = extractRequest != null,
            hasDissolveRequest = dissolveRequest != null,
            inputText = extractRequest?.getInt("amount")?.toString() ?: uiState.inputText
        )
    }

    private fun getRequestLabel(item: FamilyFundRow): String = item.id
    private fun getMemberName(item: FamilyMemberRow): String = item.memberId

    fun dissolveFamily() {
        if (uiState.busy) return
        val userNo = uiState.meName
        if (accountKey == null || container.prefsCache.currentAccountKey() != accountKey) {
            uiState = uiState.copy(hint = "账户已变化，请返回后重新打开家庭")
            return
        }
        if (userNo.isEmpty()) return
        if (dissolveRequest == null) cacheRequests(userNo)
        // A new request stores meName as family_no and is used only when no dissolve request is
        // pending.
        val request = dissolveRequest ?: JSONObject()
            .put("family_no", userNo)
            .put("idempotency_key", "family-" + UUID.randomUUID().toString().replace("-", ""))
            .also {
                // Runs inside the elvis branch. If saving fails, return@dissolveFamily leaves the
                // whole function before busy is set.
                if (!container.prefsCache.savePendingRequest("dissolve", userNo, accountKey, it)) {
                    uiState = uiState.copy(hint = "无法保存本次解散请求，请稍后重试")
                    return@dissolveFamily
                }
                dissolveRequest = it
            }
        uiState = uiState.copy(busy = true)
        viewModelScope.launch {
            // family_no and the key are read from the stored request, so a retry repeats both.
            when (val result = container.eventService.dissolveFamily(request.getString("family_no"), request.getString("idempotency_key"))) {
                is Result.Success -> {
                    dissolveRequest = null
                    container.prefsCache.savePendingRequest("dissolve", userNo, accountKey, null)
                    uiState = uiState.copy(
                        busy = false,
                        hint = "家庭已解散",
                        members = emptyList(),
                        funds = emptyList(),
                        showDissolveConfirm = false,
                        hasDissolveRequest = false
                    )
                    loadSummary()
                }
                is Result.Failure -> {
                    // Keep the saved request for a retry when the failure may be transient
                    val retryable = result.error.code < 0 ||
                        (result.error.subCode ?: 0) >= 500
                    if (!retryable) {
                        dissolveRequest = null
                        container.prefsCache.savePendingRequest("dissolve", userNo, accountKey, null)
                    }
                    // On a retryable failure the confirm dialog stays open and the request stays
                    // saved, so the next dissolve call resends it.
                    uiState = uiState.copy(
                        busy = false,
                        hint = ErrorMapper.message(result.error),
                        showDissolveConfirm = retryable,
                        hasDissolveRequest = retryable
                    )
                }
            }
        }
    }

    fun updateCountText() {
        // Like setInputText, this does nothing while a saved extract request fixes the amount.
        if (uiState.busy || uiState.hasExtractRequest) return
        val amount = uiState.me?.extractableAmount
        // Copies me.extractableAmount into the input. When me or the amount is null, nothing
        // changes.
        if (amount != null) uiState = uiState.copy(inputText = amount.toString(), extractError = null)
    }

    private fun updateState(newState: FamilyState) {
        uiState = newState
    }

    fun clearError() {
        uiState = uiState.copy(hint = null)
    }

    fun clearHint() {
        uiState = uiState.copy(showCreate = false, createName = "")
    }

    fun resetDialogState() {
        // Closing the dissolve dialog is refused while a request is running.
        if (uiState.busy) return
        uiState = uiState.copy(showDissolveConfirm = false)
    }

    fun clearInputValue() {
        // Closing the extract dialog clears the input but keeps any saved request, which
        // refreshAmountText restores next time.
        if (uiState.busy) return
        uiState = uiState.copy(showExtract = false, inputText = "", extractError = null)
    }

    fun clearPendingFlag() {
        uiState = uiState.copy(showDetails = false)
    }

    fun clearDialogText() {
        uiState = uiState.copy(showJoin = false, joinNo = "", joinError = null, joinPeek = null)
    }

    // The names the family nav content and its references call these actions by.
    constructor(container: SdkHost, style: BrandStyle) : this(container, { style })

    /** A style supplier that may not have a style yet reads the default one meanwhile. */
    constructor(container: SdkHost, uiConfig: () -> BrandStyle?, nullable: Boolean = true) :
        this(container, { uiConfig() ?: BrandStyle.DEFAULT })

    /**
     * A read-only view of uiState for callers.
     */
    val state: FamilyState get() = uiState
    /**
     * Each method from here down only forwards to one of the working methods above, and several
     * pairs forward to the same target.
     */
    fun onCreateNameChange(value: String) = setInviteCode(value)
    fun updateCreateGroupName(value: String) = setInviteCode(value)
    fun openCreateSheet() = clearInputText()
    fun dismissCreateSheet() = clearHint()
    fun submitCreate() = createFamily()
    fun createGroup() = createFamily()
    fun onJoinNoChange(value: String) = setDigitsOnly(value)
    fun updateInviteCode(value: String) = setDigitsOnly(value)
    fun openJoinSheet() = clearDialogMessage()
    fun dismissJoinSheet() = clearDialogText()
    fun peek() = acceptInvite()
    fun submitJoin() = joinFamily()
    fun joinGroup() = joinFamily()
    fun openInviteSheet() = hideDialog()
    fun dismissInviteSheet() = clearPendingFlag()
    fun requestExtract() = refreshAmountText()
    fun dismissExtract() = clearInputValue()
    fun dismissExtractConfirm() = clearInputValue()
    fun onExtractAmountChange(value: String) = setInputText(value)
    fun updateExtractAmount(value: String) = setInputText(value)
    fun fillExtractMax() = updateCountText()
    fun extract() = extractPoints()
    fun requestDissolve() = refreshCache()
    fun dismissDissolveConfirm() = resetDialogState()
    fun dissolve() = dissolveFamily()
    fun dissolveGroup() = dissolveFamily()
    fun requestLeave() = clearMessage()
    fun dismissLeaveConfirm() = hideLeaveConfirm()
    fun leave() = leaveFamily()
    fun leaveGroup() = leaveFamily()
    fun consumeMessage() = clearError()
    fun refresh() = reloadFamilyIfIdle()
    fun loadMoreMembers() = loadNextMembersPage()
    fun loadMoreFunds() = loadNextFundsPage()
}
