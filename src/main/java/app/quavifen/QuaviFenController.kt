/*
 * Drives a reward-box screen. It loads box state, ad configuration and watch history from the
 * reward status service in parallel, then folds them with counters stored in the prefs cache into
 * one UI state. It also runs the ad-unlock and history-paging actions. Each coroutine captures the
 * prefs cache version when it starts and drops its results if the version has changed by the time
 * they arrive. Ledger ids from unlocks are kept in the prefs cache so that later refreshes can
 * poll their reward status, and unlocks emit on the shared event flow, which the init block turns
 * into another refresh.
 */
package app.quavifen

import app.api.ErrorMapper
import app.auth.WatchRecord
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.util.DateFormatter
import app.model.AdConfig
import app.model.AdEligibility
import app.model.AdSlotType
import app.model.QuaviFenState as QuaviFenInfo
import app.model.RewardItem
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import reward.RewardFlow
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * adFlow defaults to the host's pageLoader, so callers can pass another RewardFlow in its place;
 * onMessage receives short texts when an unlock cannot start.
 */
class QuaviFenController(
    private val container: SdkHost,
    private val scope: CoroutineScope,
    private val onMessage: (String?) -> Unit,
    private val adFlow: RewardFlow = container.pageLoader,
) {
    /**
     * Rebuilt as a whole by rebuildBoxState; only its loading flag is changed in place, by
     * unlockReward while an ad is showing.
     */
    var uiState by mutableStateOf(QuaviFenState())
        private set
    var boxInfo by mutableStateOf<QuaviFenInfo?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    /**
     * The outcome of the latest unlock; applyRewardResult replaces it only when the ledger ids
     * match.
     */
    var message by mutableStateOf<RewardLedgerEntry?>(null)
        private set
    private var refreshJob: Job? = null
    private var unlockJob: Job? = null
    /**
     * Kept from the last successful config load; rebuildBoxState does nothing until both this and
     * boxInfo are set.
     */
    private var rewardConfig: AdConfig? = null
    var rewardItems by mutableStateOf<List<WatchRecord>>(emptyList())
        private set
    var claimedItems by mutableStateOf<List<WatchRecord>>(emptyList())
        private set
    var errorText by mutableStateOf<String?>(null)
        private set
    var canClaim by mutableStateOf(false)
        private set
    var claiming by mutableStateOf(false)
        private set
    /**
     * The last history page merged into claimedItems; claimReward asks for the page after it, and
     * a full load resets it to 1.
     */
    private var attempt = 1
    var statusText by mutableStateOf<String?>(null)
        private set
    var unlockMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Set by both refresh and unlockReward while rewards load, so claimReward cannot start during
     * a load.
     */
    var unlocking by mutableStateOf(false)
        private set

    // Difference between server clock and local clock, in milliseconds.
    private var timeOffset = 0L

    // Session version the current state belongs to.
    private var lastSyncTime = container.prefsCache.version()

    /**
     * endsAt is in server time; subtracting timeOffset turns it into local time, e.g. endsAt 10000
     * with an offset of 2000 gives 8000.
     */
    val boxEndsAt: Long?
        get() = boxInfo?.endsAt?.let { it - timeOffset }

    init {
        scope.launch {
            // Every tryEmit on quaviFenEvents, including the one after an unlock, triggers a
            // refresh here.
            container.quaviFenEvents.collect { refresh() }
        }
    }

    fun reload() {
        loading = true
        refresh()
    }

    fun unlockReward() {
        // An unlock is refused while an ad is showing, while a load is running or while another
        // unlock job is still active.
        if (uiState.loading || unlocking) return
        if (unlockJob?.isActive == true) return
        val profileId = container.prefsCache.activeKey() ?: return
        val version = container.prefsCache.version()
        unlockJob = scope.launch {
            unlocking = true
            try {
                // Reloads state before showing the ad, so canOpen and slot below reflect the
                // server's current answer.
                loadRewards(version)
            } finally {
                if (lastSyncTime == version) {
                    unlocking = false
                }
            }
            if (container.prefsCache.version() != version) return@launch
            val slot = uiState.slot
            val canOpen = uiState.canOpen
            if (!canOpen || slot == null) {
                onMessage(statusText ?: boxInfo?.message ?: "盲盒暂未开放")
                return@launch
            }
            uiState = uiState.copy(loading = true)
            message = null
            try {
                // The callback stores each ledger id under the profile, so the status loop in
                // loadRewards keeps checking it after the ad closes.
                val item = adFlow.show(slot.copy(scene = "reward_box"), false) { ledgerId ->
                    // Remember the ledger id so the reward can be checked again later.
                    if (container.prefsCache.version() == version) {
                        container.prefsCache.putRewards(profileId, container.prefsCache.rewardsFor(profileId) + ledgerId)
                    }
                }
                if (container.prefsCache.version() != version) return@launch
                message = RewardLedgerEntry(
                    status = if (item.pending) "pending" else "incomplete",
                    message = if (item.pending) "解锁完成，奖励核验中" else item.reason ?: "本次未完成解锁",
                    ledgerId = item.hint,
                )
                // A reward that arrives with the ad result is applied at once; otherwise the
                // stored ledger id is polled later.
                item.reward?.let { applyRewardResult(profileId, it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (container.prefsCache.version() == version) {
                    message = RewardLedgerEntry(status = "failed", message = "解锁失败，请稍后重试")
                }
            } finally {
                if (container.prefsCache.version() == version) {
                    uiState = uiState.copy(loading = false)
                    rebuildBoxState()
                    // Emitting here makes the init collector call refresh, which fetches the
                    // updated box state.
                    container.quaviFenEvents.tryEmit(Unit)
                }
            }
        }
    }

    fun claimReward() {
        // Each claim fetches one more page; for example, with 10 items held and a page of 10 that
        // shares 2 ids, distinctBy leaves 18, and with a total of 20 canClaim stays true.
        if (claiming || unlocking || !canClaim) return
        val version = container.prefsCache.version()
        claiming = true
        val nextAttempt = attempt + 1
        scope.launch {
            try {
                when (val result = container.rewardStatusService.fetchWatchHistory(nextAttempt)) {
                    is Result.Success -> {
                        if (container.prefsCache.version() != version) return@launch
                        claimedItems = (claimedItems + result.value.items).distinctBy { it.id }
                        attempt = nextAttempt
                        canClaim = claimedItems.size < result.value.total
                        errorText = null
                    }

                    is Result.Failure -> {
                        if (container.prefsCache.version() != version) return@launch
                        errorText = ErrorMapper.toMessage(result.error)
                    }
                }
            } finally {
                if (container.prefsCache.version() == version) {
                    claiming = false
                }
            }
        }
    }

    fun refresh() {
        // Runs first, so that a new session clears state and updates lastSyncTime before the
        // version is captured for this load.
        resetIfSessionChanged()
        val version = container.prefsCache.version()
        val profileId = container.prefsCache.activeKey()
        if (profileId.isNullOrBlank()) return
        // Only the newest refresh is kept; an earlier one still in flight is cancelled.
        refreshJob?.cancel()
        refreshJob = scope.launch {
            unlocking = true
            try {
                loadRewards(version)
            } finally {
                if (lastSyncTime == version) {
                    unlocking = false
                }
            }
        }
    }

    private suspend fun loadRewards(version: Long) = coroutineScope {
        // The config, box and history requests run concurrently, and all of them are awaited
        // before any state is written.
        val configTask = async { container.rewardStatusService.loadConfig() }
        val boxTask = async { container.rewardStatusService.fetchQuaviFen() }
        val rewardVideo = container.cacheFetcher.config().json("reward_video")
        val historyTask = async {
            if (rewardVideo.readBoolean("show_history")) {
                container.rewardStatusService.fetchWatchHistoryItems(rewardVideo.readInt("history_count"))
            } else {
                null
            }
        }
        val pendingTask = async {
            // The first history page is fetched only while loading is set by reload, and the
            // paging state is reset to it.
            if (loading) container.rewardStatusService.fetchWatchHistory() else null
        }
        val config = configTask.await()
        val box = boxTask.await()
        val history = historyTask.await()
        val pending = pendingTask.await()
        if (container.prefsCache.version() != version) return@coroutineScope
        // A box failure with code 80000 clears the box and loading state instead of setting a
        // status text.
        if (box is Result.Failure && box.error.code == 80000) {
            uiState = QuaviFenState()
            boxInfo = null
            loading = false
            return@coroutineScope
        }
        // A box error takes precedence over a config error; a non-null statusText also blocks
        // canOpen in rebuildBoxState.
        statusText = if (box is Result.Failure) {
            ErrorMapper.toMessage(box.error)
        } else if (config is Result.Failure) {
            ErrorMapper.toMessage(config.error)
        } else {
            null
        }
        if (config is Result.Success) rewardConfig = config.value
        if (box is Result.Success) {
            boxInfo = box.value
            // Stores server time minus local time; the other time conversions in this class use
            // it.
            timeOffset = box.value.serverNow - System.currentTimeMillis()
        }
        unlockMessage = (history as? Result.Failure)?.let { ErrorMapper.toMessage(it.error) }
        if (history is Result.Success) {
            rewardItems = history.value
        }
        errorText = (pending as? Result.Failure)?.let { ErrorMapper.toMessage(it.error) }
        if (pending is Result.Success) {
            claimedItems = pending.value.items
            attempt = 1
            canClaim = claimedItems.size < pending.value.total
        }
        rebuildBoxState()
        // While an ad is showing, the stored ledger ids are not polled, so they cannot race the
        // result of the ad itself.
        if (uiState.loading) {
            return@coroutineScope
        }
        val profileId = container.prefsCache.activeKey() ?: return@coroutineScope
        // Polls one ledger id at a time and stops as soon as the session version changes.
        for (ledgerId in container.prefsCache.rewardsFor(profileId)) {
            val item = container.rewardStatusService.fetchRewardStatus(ledgerId)
            if (container.prefsCache.version() != version) return@coroutineScope
            if (item is Result.Success) {
                applyRewardResult(profileId, item.value)
            }
        }
    }

    fun clearMessage() {
        message = message?.copy(credited = false)
    }

    fun stopLoading() {
        loading = false
        clearMessage()
    }

    private fun applyRewardResult(profileId: String, item: RewardItem) {
        // Pending and held rewards stay stored for another poll; any other status is final, so the
        // ledger id is removed.
        if (item.status != "pending" && item.status != "held") {
            container.prefsCache.putRewards(profileId, container.prefsCache.rewardsFor(profileId) - item.ledgerId)
        }
        val transactionId = item.transactionId
        // The notification is shown only when markShown returns true for this profile and
        // transaction, and only for a positive amount.
        val paid = item.amount > 0 &&
            transactionId != null &&
            container.prefsCache.markShown(profileId, transactionId)
        if (paid) {
            container.rewardNotifier.showReward("盲盒奖励", item.amount, notify = false)
        }
        val current = message
        // A result for a different ledger than the current message is not shown; a repeat for a
        // transaction already marked credited is skipped too.
        if (current?.ledgerId != null && current.ledgerId != item.ledgerId) return
        if (current?.transactionId == item.transactionId && current != null && current.credited) return
        val text = when (item.status) {
            "held" -> "奖励待审核，可稍后查看结果"
            "rejected" -> "本次核验未通过，未发放奖励"
            "no_reward" -> "本次核验完成，暂无到账奖励"
            "credited" -> "盲盒奖励已到账"
            else -> "解锁完成，奖励核验中"
        }
        message = RewardLedgerEntry(item.status, item.amount, item.transactionId, paid, text, item.ledgerId)
    }

    private fun rebuildBoxState() {
        val state = boxInfo ?: return
        val cfg = rewardConfig ?: return
        val slot = cfg.filterSlotsByType(AdSlotType.REWARD).firstOrNull { it.code == state.slotCode }
        val shown = slot?.let { container.prefsCache.countFor(it.code, state.businessDay) } ?: 0
        // Adds the slot's locally counted views that the server has not counted yet: with a server
        // count of 3, 5 local views and 4 device views on the server, today is 4; fewer local
        // views never lower it.
        val today = state.todayCount + (shown - state.deviceTodayCount).coerceAtLeast(0)
        val last = slot?.let { container.prefsCache.lastTime(it.code) + it.minIntervalSec * 1_000L } ?: 0L
        val server = state.nextAvailableAt
        // Takes whichever comes later: the server's next time converted to local time, or the last
        // local view plus the slot interval.
        val next = maxOf((server ?: 0L) - timeOffset, last)
        val maxHit = state.reason == "daily_limit" ||
            state.dailyLimit > 0 && today >= state.dailyLimit ||
            cfg.strategy.dailyCap > 0 && container.prefsCache.dayCount(state.businessDay) >= cfg.strategy.dailyCap
        val cooling = slot != null &&
            AdEligibility.getBlockReason(slot, container.prefsCache, cfg.strategy, false) != null
        uiState = QuaviFenState(
            visible = state.enabled && state.visible,
            slot = slot,
            todayCount = today,
            dailyLimit = state.dailyLimit,
            viewedSeconds = 0,
            cooldownSeconds = slot?.minIntervalSec ?: 0,
            canOpen = state.playable && !cooling && !maxHit && statusText == null,
            message = statusText ?: state.message,
            loading = uiState.loading,
            nextAvailableAtMillis = next.takeIf { it > System.currentTimeMillis() },
            showMaxBanner = maxHit,
        )
    }

    private fun resetIfSessionChanged() {
        val version = container.prefsCache.version()
        // Nothing is reset while the version matches; otherwise both jobs are cancelled and every
        // field returns to its start value.
        if (version == lastSyncTime) return
        refreshJob?.cancel()
        unlockJob?.cancel()
        uiState = QuaviFenState()
        boxInfo = null
        message = null
        claimedItems = emptyList()
        loading = false
        rewardConfig = null
        rewardItems = emptyList()
        errorText = null
        unlocking = false
        claiming = false
        attempt = 1
        unlockMessage = null
        statusText = null
        canClaim = false
        lastSyncTime = version
    }

    fun describeStatus(nowMillis: Long): String {
        val state = boxInfo ?: return "正在获取盲盒状态…"
        if (uiState.done) return "今天的盲盒已领完，明天再来"
        val next = uiState.nextAvailableAtMillis
        // Outside cooling, with no future time, it reports whether the box can open or gives the
        // reason.
        if (state.reason != "cooling" && (next == null || next <= nowMillis)) {
            return if (uiState.canOpen) "可继续开启" else statusText ?: state.message
        }
        if (next != null && next > nowMillis) {
            // The countdown rounds up to whole seconds, so 1500 ms remaining shows as 2; adding
            // timeOffset turns the time back into server time for display.
            return "下次开启 · ${DateFormatter.formatIso(Instant.ofEpochMilli(next + timeOffset).toString())}（${Session.formatCountdown(((next - nowMillis + 999) / 1_000L).toInt())}）"
        }
        return "正在更新盲盒状态…"
    }

    /** Opens the reward box: the dialog shows while loading is set, and today's records load. */
    fun open() = reload()
}
