/*
 * Holds the task tab's screen state and loads it: daily sign-in, the paged list of available
 * tasks, the wallet summary, invite stats, execution counts and the rewarded-ad entry. All writes
 * go through updateState, which replaces one Compose state value with a copy of the current state.
 * Every load first bumps requestVersion and captures it, and a result is applied only if no newer
 * load has started since. syncing and the loading, refreshing and loadingMore flags keep
 * resyncPages and paging from overlapping full loads. The reward entry is recomputed on each full
 * load and whenever retryPolicyHolder emits.
 */
package app.ui.task

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ads.todayCount
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.bootstrap.mergeDistinct
import app.model.AdConfig
import app.model.AdEligibility
import app.model.AdSlot
import app.model.AdType
import app.model.AppMe
import app.model.BrandStyle
import app.model.CapabilityKind
import app.model.SignInStatus
import app.model.EnrollmentDetail
import app.model.FeatureFlags
import app.model.InviteMe
import app.model.Page
import app.model.TaskItem
import app.model.WalletSummary
import app.quavifen.showReward
import app.api.ErrorMapper
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 任务 Tab 的状态持有者：签到、任务列表、钱包摘要与激励广告入口。
 */
internal class CheckInViewModel(
    private val container: SdkHost,
    private val uiConfig: () -> BrandStyle,
) : ViewModel() {
    /**
     * Kept in a Compose MutableState so that composables reading state or uiState recompose on
     * every updateState call.
     */
    private val stateHolder: MutableState<TaskListState> = mutableStateOf(TaskListState())

    /**
     * state and uiState both read the same current value.
     */
    val state: TaskListState
        get() = stateHolder.value

    internal val uiState: TaskListState
        get() = stateHolder.value

    // 每次发起新加载自增，异步结果只在版本未变时落地。
    internal var requestVersion = 0

    // 按已加载页数整体重拉进行中，期间不触发分页加载。
    private var syncing = false

    /**
     * The wallet observer is registered before the first load starts, so wallet summaries emitted
     * during that load are also applied.
     */
    init {
        // 钱包摘要变化时回调更新 VM 状态。
        container.taskService.observe(viewModelScope) { summary ->
            updateState(state.copy(wallet = summary, walletLoaded = true))
        }
        startLoading()
        // 收到信号后重新解析激励入口。
        viewModelScope.launch {
            // Each emission reloads the ad config and rebuilds only rewardEntry; the task list is
            // not reloaded.
            container.retryPolicyHolder.collect { refreshRewardState() }
        }
    }

    /**
     * This is the only writer of stateHolder; callers pass state.copy(...), so any field they do
     * not name keeps its current value.
     */
    private fun updateState(t: TaskListState) {
        stateHolder.value = t
    }

    /**
     * Every call in this class passes page 1; the page-1 branches below decide which side requests
     * run.
     */
    private suspend fun loadTaskStates(page: Int): Unit = coroutineScope {
        // Captured before any suspension so that results can be dropped if another load bumps
        // requestVersion meanwhile.
        val version = requestVersion
        // 第一页时按能力开关并发拉取签到、钱包、用户档案、邀请与任务计数。
        val signInDeferred = if (page == 1 && container.cacheStore.has(CapabilityKind.SignIn)) async { container.signInRepository.status() } else null
        // On page 1, the wallet and user profile are always refetched; sign-in, invite and
        // execution counts are fetched only when their capability is on.
        val walletDeferred = if (page == 1) async { container.taskService.refresh() } else null
        val appMeDeferred = if (page == 1) async { container.appMeRepository.fetch() } else null
        val inviteDeferred = if (page == 1 && container.cacheStore.has(CapabilityKind.Invite)) async { container.inviteRepository.stats() } else null
        val claimableDeferred = if (page == 1 && container.cacheStore.has(CapabilityKind.Task)) async { inviteTaskSubmit() } else null
        // This is started under the same condition as claimableDeferred: page 1 with the Task
        // capability on.
        val completedDeferred = if (claimableDeferred != null) async { inviteTaskDefault() } else null

        // The ad config is loaded in this coroutine while the async requests run; a failed load
        // falls back to AdConfig.EMPTY.
        val adConfig = (container.adsRepository.load() as? Result.Success)?.data ?: AdConfig.EMPTY
        // A null taskResult means the Task capability is off, which the when below treats as an
        // empty, final list.
        val taskResult = if (!container.cacheStore.has(CapabilityKind.Task)) null else container.taskApi.list(
            scene = uiConfig().section(ModuleKind.Task).scene,
            type = state.selectedType,
            pageSize = uiConfig().section(ModuleKind.Task).pageSize,
            status = "available",
            page = page,
        )
        val signInStatus = resolveSignInStatus(signInDeferred?.await())
        val walletResult = walletDeferred?.await()
        val appMeResult = appMeDeferred?.await()
        val inviteResult = inviteDeferred?.await()
        val claimableResult = claimableDeferred?.await()
        val completedResult = completedDeferred?.await()
        // If the profile request failed, appMe is null and resolveReward fetches the profile again
        // itself; a failed task list leaves rewardEntry null.
        val rewardEntry = if (taskResult is Result.Failure) null else resolveReward(adConfig, (appMeResult as? Result.Success)?.data)

        // No suspension follows this check, so every later update in this call applies to the same
        // request version.
        if (version != requestVersion) return@coroutineScope
        // Copies the capability flags into state; refreshAvailability gates paging on these stored
        // flags.
        updateState(state.copy(loaded = true, flags = container.cacheStore.flags()))

        // Each failed side request keeps the previous value instead of clearing it.
        val wallet = (walletResult as? Result.Success)?.data ?: state.wallet
        // Once walletLoaded is true, a later failed refresh does not reset it.
        val walletLoaded = walletResult is Result.Success || state.walletLoaded
        val readToday = (appMeResult as? Result.Success)?.data?.readToday ?: state.readToday
        val invite = (inviteResult as? Result.Success)?.data ?: state.invite
        when (taskResult) {
            // hasMore = false stops refreshAvailability from paging while the Task capability is
            // off.
            null -> updateState(
                state.copy(
                    loading = false,
                    refreshing = false,
                    tasks = emptyList(),
                    rewardEntry = rewardEntry,
                    signIn = signInStatus,
                    readToday = readToday,
                    invite = invite,
                    hasMore = false,
                    wallet = wallet,
                    walletLoaded = walletLoaded,
                )
            )
            is Result.Success -> updateState(
                state.copy(
                    loading = false,
                    refreshing = false,
                    tasks = taskResult.data.items,
                    taskTypes = taskResult.data.taskTypes,
                    rewardEntry = rewardEntry,
                    signIn = signInStatus,
                    readToday = readToday,
                    invite = invite,
                    page = taskResult.data.page,
                    hasMore = taskResult.data.hasMore,
                    wallet = wallet,
                    walletLoaded = walletLoaded,
                )
            )
            is Result.Failure -> {
                // 列表为空时整页报错，否则保留列表只弹提示。
                val text = ErrorMapper.message(taskResult.error)
                // tasks, page and hasMore are left as they were. With an empty list the text
                // becomes the full-page error; with tasks shown it becomes the one-off message and
                // the old error stays.
                updateState(
                    state.copy(
                        loading = false,
                        refreshing = false,
                        signIn = signInStatus,
                        readToday = readToday,
                        invite = invite,
                        wallet = wallet,
                        walletLoaded = walletLoaded,
                        error = if (state.tasks.isEmpty()) text else state.error,
                        message = if (state.tasks.isEmpty()) state.message else text,
                    )
                )
            }
        }
        (completedResult as? Result.Success)?.data?.let {
            // enrollmentTotal is the total from the unfiltered executions query.
            updateState(state.copy(enrollmentsLoaded = true, enrollmentTotal = it.total))
        }
        (claimableResult as? Result.Success)?.data?.let {
            // awaitingReward is the total of executions with status SUBMITTED.
            updateState(state.copy(awaitingReward = it.total))
        }
    }

    /** 用户操作后清除一次性提示条，避免旧成功文案残留。 */
    fun clearMessage() {
        // Only message is cleared; error and pageError are kept.
        updateState(state.copy(message = null))
    }

    /** 首次进入 / 重试：全量加载首屏。 */
    fun startLoading() {
        // Bumping the version makes any in-flight full load, category switch, next-page load or
        // resync drop its result.
        requestVersion += 1
        // Only the error and any pending page flag are cleared; the loading flag is not set here.
        updateState(state.copy(error = null, loadingMore = false))
        viewModelScope.launch {
            // Always reloads page 1; any pages loaded earlier are replaced when the result
            // arrives.
            loadTaskStates(1)
        }
    }

    /** 滚到底续加载下一页。 */
    fun refreshAvailability() {
        val s = state
        // Paging stays off during resyncPages and while the stored flags lack the Task capability.
        if (syncing || !s.flags.has(CapabilityKind.Task)) return
        // Also skipped while a full load, a refresh or another page load is in progress, so at
        // most one next-page request runs at a time.
        if (!s.hasMore || s.loadingMore || s.loading || s.refreshing) return
        updateState(state.copy(loadingMore = true, pageError = null))
        // Captured before launching; a full load or category switch started meanwhile invalidates
        // this page.
        val rid = requestVersion
        viewModelScope.launch {
            // Read inside the coroutine: if state.page is 2, page 3 is requested.
            val next = state.page + 1
            val result = container.taskApi.list(
                scene = uiConfig().section(ModuleKind.Task).scene,
                type = state.selectedType,
                pageSize = uiConfig().section(ModuleKind.Task).pageSize,
                status = "available",
                page = next,
            )
            when (result) {
                is Result.Success -> if (rid == requestVersion) {
                    // New items are merged into the current list with mergeDistinct, keyed on task
                    // id; page and hasMore come from the response.
                    updateState(
                        state.copy(
                            tasks = mergeDistinct(state.tasks, result.data.items) { it.id },
                            page = result.data.page,
                            hasMore = result.data.hasMore,
                            loadingMore = false,
                        )
                    )
                }
                is Result.Failure -> if (rid == requestVersion) {
                    // page is not advanced on failure, so the next call asks for the same page
                    // again.
                    updateState(state.copy(loadingMore = false, pageError = ErrorMapper.message(result.error)))
                }
            }
        }
    }

    /**
     * Pull-to-refresh: the same full load as startLoading, but it shows only the refresh
     * indicator.
     */
    fun startSyncing() {
        // Ignored while a refresh is already running, so repeated pulls do not stack reloads.
        if (state.refreshing) return
        requestVersion += 1
        // 下拉刷新：不整页 Loading，仅指示条。
        updateState(state.copy(refreshing = true, loadingMore = false, pageError = null, error = null))
        // loadTaskStates clears refreshing in every branch once the result is current.
        viewModelScope.launch { loadTaskStates(1) }
    }

    /** 重新拉取广告配置并刷新激励入口。 */
    private fun refreshRewardState() {
        // A failed ad-config load leaves the current rewardEntry unchanged.
        viewModelScope.launch {
            val result = container.adsRepository.load()
            if (result !is Result.Success) return@launch
            // No profile is passed, so resolveReward fetches AppMe itself. This update does not
            // check requestVersion.
            updateState(state.copy(rewardEntry = resolveReward(result.data)))
        }
    }

    /** 切换任务大类，重拉第一页。 */
    fun selectCategory(category: String?) {
        // Selecting the current category again, including null when null is selected, does
        // nothing.
        if (state.selectedType == category) return
        // The pre-increment stores the new version, so only the latest category switch can apply
        // its result.
        val version = ++requestVersion
        updateState(
            state.copy(loading = true, selectedType = category, loadingMore = false, refreshing = false, pageError = null, error = null)
        )
        viewModelScope.launch {
            // No page argument is passed, so taskApi.list's default page applies. Side data such
            // as the wallet and sign-in status is not reloaded.
            val result = container.taskApi.list(
                scene = uiConfig().section(ModuleKind.Task).scene,
                status = "available",
                pageSize = uiConfig().section(ModuleKind.Task).pageSize,
                type = category,
            )
            when (result) {
                is Result.Success -> if (version == requestVersion) {
                    updateState(
                        state.copy(
                            loading = false,
                            tasks = result.data.items,
                            taskTypes = result.data.taskTypes,
                            page = result.data.page,
                            hasMore = result.data.hasMore,
                        )
                    )
                }
                is Result.Failure -> if (version == requestVersion) {
                    // Unlike a failed full load, this clears the list and always shows a full-page
                    // error.
                    updateState(
                        state.copy(
                            loading = false,
                            tasks = emptyList(),
                            hasMore = false,
                            error = ErrorMapper.message(result.error),
                        )
                    )
                }
            }
        }
    }

    /** 每日签到，完成后刷新签到状态与钱包。 */
    fun signIn() {
        // The signing flag blocks double submission until the request finishes.
        if (state.signing) return
        updateState(state.copy(signing = true))
        viewModelScope.launch {
            val signed = when (val result = container.signInRepository.signIn()) {
                is Result.Failure -> {
                    // Failure resets signing and shows the mapped error; status and wallet are not
                    // refreshed.
                    updateState(state.copy(signing = false, message = ErrorMapper.message(result.error)))
                    return@launch
                }
                is Result.Success -> result.data
            }
            // 奖励弹窗已展示时不再弹提示条。
            val notified = !signed.alreadySigned && container.rewardNotifier.showReward("签到成功", signed.reward)
            // No text is shown if the reward popup appeared. Otherwise an already-signed result
            // shows the already-signed text, and a new sign-in whose popup did not show gets the
            // success text.
            updateState(
                state.copy(
                    signing = false,
                    message = if (notified) null else if (signed.alreadySigned) "今天已经签过啦" else "签到成功",
                )
            )
            // Status and wallet are refetched one after the other after a sign-in; these updates
            // do not check requestVersion.
            val status = container.signInRepository.status()
            val wallet = container.taskService.refresh()
            // A failed refetch keeps the previous sign-in status or wallet.
            updateState(
                state.copy(
                    signIn = (status as? Result.Success)?.data ?: state.signIn,
                    wallet = (wallet as? Result.Success)?.data ?: state.wallet,
                    walletLoaded = wallet is Result.Success || state.walletLoaded,
                )
            )
        }
    }

    /** 按已加载页数整体重拉任务，并同步能力开关与用户档案。 */
    fun resyncPages() {
        // Skipped while any other task load is running, so a resync never races a full load or a
        // page load.
        if (syncing || state.loading || state.refreshing || state.loadingMore) return
        // syncing also blocks refreshAvailability until the finally block clears it.
        syncing = true
        // With 3 pages loaded, pages 1 to 3 are refetched; maxOf raises a page of 0 to 1.
        val pageCount = state.page
        val version = ++requestVersion
        viewModelScope.launch {
            try {
                // The profile is fetched before the flags are read, and only readToday is used
                // from it.
                val appMeResult = container.appMeRepository.fetch()
                val flags = container.cacheStore.flags()
                coroutineScope {
                    val section = uiConfig().section(ModuleKind.Task)
                    val pages = if (flags.has(CapabilityKind.Task)) {
                        (1..maxOf(pageCount, 1)).map { index ->
                            async {
                                // Each request reads state.selectedType when it runs, not when
                                // resyncPages was called.
                                container.taskApi.list(
                                    scene = section.scene,
                                    type = state.selectedType,
                                    pageSize = section.pageSize,
                                    status = "available",
                                    page = index,
                                )
                            }
                        }.awaitAll()
                    } else {
                        // With the Task capability off no page is fetched, and the check at the
                        // end keeps the current list.
                        emptyList()
                    }
                    // A stale resync drops its results, but the finally block still clears
                    // syncing.
                    if (version != requestVersion) return@coroutineScope
                    val loaded = pages.mapNotNull { (it as? Result.Success)?.data }
                    // Flags and readToday are applied even when some page requests failed.
                    updateState(
                        state.copy(
                            flags = flags,
                            readToday = (appMeResult as? Result.Success)?.data?.readToday ?: state.readToday,
                        )
                    )
                    // The list is replaced only if every page succeeded: if 1 of 3 fails, 2 does
                    // not equal 3 and the current list is kept.
                    if (loaded.isNotEmpty() && loaded.size == pages.size) {
                        // The pages are concatenated in request order; page and hasMore come from
                        // the last page.
                        updateState(
                            state.copy(
                                tasks = loaded.flatMap { it.items },
                                page = loaded.last().page,
                                hasMore = loaded.last().hasMore,
                            )
                        )
                    }
                }
            } finally {
                // Runs on exception or cancellation too, so paging and later resyncs are not
                // blocked for good.
                syncing = false
            }
        }
    }

    /** 签到状态：请求成功取新值，签到能力关闭则清空，否则沿用旧值。 */
    private fun resolveSignInStatus(result: Result<SignInStatus>?): SignInStatus? =
        if (result is Result.Success) result.data
        else if (!container.cacheStore.has(CapabilityKind.SignIn)) null
        else state.signIn

    /** 奖励入口解析：取首个激励位，算可看状态、今日次数与下次可看时间。 */
    internal suspend fun resolveReward(adConfig: AdConfig, app: AppMe? = null): ButtonSize? {
        // A disabled ad config gives no entry.
        if (adConfig.disabled) return null
        val slot = adConfig.slots(AdType.REWARD).firstOrNull() ?: return null
        // Uses the profile passed in or fetches it; with no profile there is no entry.
        val me = app ?: (container.appMeRepository.fetch() as? Result.Success)?.data ?: return null
        val available = AdEligibility.isAvailable(
            slot,
            container.adFrequency,
            adConfig.policy,
            me,
        )
        // today is the number of times this slot's ad has been shown today, as counted by
        // adFrequency.
        val today = container.adFrequency.todayCount(slot.id)
        // intervalSeconds is multiplied by 1000 to match the other times here, which are in
        // milliseconds: lastShownAt 1_000_000 with an interval of 30 gives 1_030_000.
        val nextAt = container.adFrequency.lastShownAt(slot.id) + slot.intervalSeconds * 1000L
        // The limit text is built only when the slot is not available.
        val limitText = if (available) null else buildLimitMessage(slot, today, nextAt)
        // The last argument is nextAt only while it is still in the future, and null otherwise.
        return ButtonSize(
            slot,
            available,
            slot.freqLimitPerDay,
            today,
            limitText,
            nextAt.takeIf { it > System.currentTimeMillis() },
        )
    }

    /** 按限额原因拼不可观看提示。 */
    private fun buildLimitMessage(slot: AdSlot, today: Int, nextAppearTime: Long): String = when {
        // The daily cap is checked first. A limit of 0 or less counts as no cap here; with a limit
        // of 5 and today at 5 this text is chosen.
        slot.freqLimitPerDay > 0 && today >= slot.freqLimitPerDay -> "今天的次数已经用完了，明天再来"
        // Chosen when the cap is not reached but the interval since the last showing has not
        // passed.
        nextAppearTime > System.currentTimeMillis() -> "观看间隔中，稍后可继续"
        else -> "暂时不可观看，请稍后再试"
    }

    // Single requests shared by loadTaskStates and loadTaskPages.

    internal fun updateStateFrom(t: TaskListState) = updateState(t)

    /**
     * Thin wrappers that return the repository result unchanged and do not touch state.
     */
    internal suspend fun signInSubmit(): Result<SignInStatus> = container.signInRepository.fetchSignInStatus()

    internal suspend fun walletFallbackSubmit(): Result<WalletSummary> = container.walletRepository.refresh()

    internal suspend fun awaitAppConfig(): Result<AdConfig> = container.adsRepository.loadConfig()

    internal suspend fun myInvite(): Result<InviteMe> = container.inviteRepository.getMyInvite()

    /**
     * pageSize = 1 asks only for the first execution whose status is "SUBMITTED"; only its total
     * is read. inviteTaskDefault makes the same request with no status filter.
     */
    internal suspend fun inviteTaskSubmit(): Result<Page<EnrollmentDetail>> =
        container.taskApi.listExecutions(pageSize = 1, status = "SUBMITTED")

    /**
     * Same request as inviteTaskSubmit but without the status filter, so its total counts
     * executions of all statuses.
     */
    internal suspend fun inviteTaskDefault(): Result<Page<EnrollmentDetail>> =
        container.taskApi.listExecutions(pageSize = 1)

    /**
     * Same available-tasks query as the full load, using the currently selected type.
     */
    internal suspend fun availableSlotsSubmit(page: Int): Result<Page<TaskItem>> =
        container.taskApi.list(
            scene = uiConfig().section(ModuleKind.Task).scene,
            type = state.selectedType,
            pageSize = uiConfig().section(ModuleKind.Task).pageSize,
            status = "available",
            page = page,
        )
}

/**
 * Returns null when the Invite capability is off, which callers can tell apart from a failed
 * request.
 */
internal suspend fun inviteTaskPreview(flags: FeatureFlags, viewModel: CheckInViewModel): Result<InviteMe>? {
    if (!flags.isEnabled(CapabilityKind.Invite)) return null
    return viewModel.myInvite()
}
