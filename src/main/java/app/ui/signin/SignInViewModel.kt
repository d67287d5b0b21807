/*
 * Drives a sign-in calendar screen: daily sign-in, browsing months, and make-up sign-in for a
 * missed date that is paid for by watching an ad. Every action guards against overlap with a busy
 * flag in the single immutable state, launches on the view model's scope, and ends by reloading
 * status and calendars. A make-up first fetches an ad code through config, account and eligibility
 * checks, keeps it in pendingRecord until the server accepts or rejects it, then reports the event
 * and calls the make-up endpoint. Failures in the ad path write a per-date error and cancel the
 * coroutine instead of returning.
 */
package app.ui.signin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ads.AdLoader
import app.api.ApiException
import app.api.ErrorMapper
import app.auth.DefaultAuthService
import app.auth.SignInRepository
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.invite2.AdSession
import app.invite2.SessionState
import app.model.AdConfig
import app.model.AdEligibility
import app.model.AdSlot
import app.model.AdStrategy
import app.model.AdType
import app.model.AdSlotType
import app.model.SignInCalendar
import app.model.SignInResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import reward.AdResult
import reward.RewardFlow

class SignInViewModel(
    private val container: SdkHost,
) : ViewModel() {

    /**
     * The whole screen state; every change replaces it with a copy, so readers never see a
     * half-updated value.
     */
    var state by mutableStateOf(SignInState())
        private set

    // Date, account and ad code of a watched ad whose make-up sign-in has not gone through yet.
    private var pendingRecord: Triple<String, String, String>? = null

    /**
     * The first load starts as soon as the view model is built.
     */
    init {
        startObserving()
    }

    fun startObserving() {
        // The full-screen loading flag is only set when neither status nor calendar has loaded
        // yet; later reloads keep the old content visible.
        state = state.copy(isLoading = state.status == null && state.calendar == null, error = null)
        viewModelScope.launch {
            loadSignInState()
        }
    }

    fun refreshState() {
        // A second refresh while one is running is dropped, so two loads never race over the same
        // flags.
        if (state.isRefreshing) return
        state = state.copy(isRefreshing = true, error = null)
        viewModelScope.launch {
            loadSignInState()
        }
    }

    fun checkInStatus() {
        // A retry is ignored while a calendar fetch is already in flight.
        if (state.isCalendarLoading) return
        state = state.copy(isCalendarLoading = true, calendarError = null)
        viewModelScope.launch {
            applyResult(loadSignInStatus())
        }
    }

    fun claimSignInReward() {
        // The signing flag is set before launching, so repeated taps start only one request.
        if (state.isSigning) return
        state = state.copy(isSigning = true)
        viewModelScope.launch {
            container.tokenService.signIn().fold(
                onSuccess = { result ->
                    val wasNotified = !result.isAlready && container.sessionState.notifyReward("签到成功", result.creditedCoin)
                    state = state.copy(
                        isSigning = false,
                        message = if (wasNotified) null else when {
                            // Held and already-signed texts appear only when no reward notice was
                            // shown; a successful notice leaves message null.
                            result.isHeld || result.isBonusHeld -> "签到成功，部分奖励待风控复核，请通过客服反馈咨询"
                            result.isAlready -> "今天已经签过啦"
                            else -> "签到成功"
                        },
                    )
                    loadSignInState()
                },
                onFailure = { error ->
                    state = state.copy(isSigning = false, message = ErrorMapper.toMessage(error))
                },
            )
        }
    }

    fun signInWithDate(date: String) {
        // Only one make-up runs at a time; the date being made up is kept in state until it
        // succeeds or fails.
        if (state.makingUpDate != null) return
        state = state.copy(makingUpDate = date, makeupErrorDate = null, makeupError = null)
        viewModelScope.launch {
            val account = container.prefsCache.currentAccount().orEmpty()
            // A code from an ad already watched is reused only for the same date and the same
            // account, so a retry after a failed request does not show another ad.
            val slotCode = pendingRecord?.takeIf {
                it.first == date && it.second == account
            }?.third ?: loadMakeupSignInSlotCode(date, account)
            // The account is read again after the ad; if it changed meanwhile, the earned code is
            // not spent for the new account.
            if (container.prefsCache.currentAccount() != account) {
                updateAccount(date, "账号已变化，请重新确认")
                return@launch
            }
            // The ad event has to be reported first; if reporting fails the make-up request is not
            // sent and the pending code is kept for a retry.
            container.historyStore.reportEvent(slotCode)
                .onFailure { error ->
                    updateAccount(date, ErrorMapper.toMessage(error))
                    return@launch
                }
            container.tokenService.makeUpSignIn(date, slotCode).fold(
                onSuccess = { result ->
                    container.historyStore.removePending(slotCode)
                    pendingRecord = null
                    val wasNotified = !result.isAlready && container.sessionState.notifyReward("补签成功", result.creditedCoin)
                    state = state.copy(
                        makingUpDate = null,
                        message = when {
                            // Unlike the daily sign-in, the held text wins here even when a reward
                            // notice was shown.
                            result.isHeld || result.isBonusHeld -> "补签成功，部分奖励待风控复核"
                            wasNotified -> null
                            else -> "补签成功"
                        },
                    )
                    loadSignInState()
                },
                onFailure = { error ->
                    if (error.code in 400..499) {
                        container.historyStore.removePending(slotCode)
                        pendingRecord = null
                    }
                    updateAccount(date, ErrorMapper.toMessage(error))
                },
            )
        }
    }

    fun resetState() {
        state = state.copy(message = null)
    }

    /**
     * The status, the viewed month and, when another month is on screen, the current month are
     * fetched in parallel; the scope waits for all of them.
     */
    private suspend fun loadSignInState() = coroutineScope {
        // The viewed month is captured so a result arriving after the user paged away is not
        // applied to the new month.
        val requestedYear = state.year
        val requestedMonth = state.month
        val statusResultDeferred = async { container.tokenService.fetchSignInStatus() }
        val calendarResultDeferred = async { loadSignInStatus() }
        val currentCalendarResultDeferred = if (!state.isCalendarCurrent) {
            async { container.tokenService.fetchCurrentCalendar() }
        } else null
        val statusResult = statusResultDeferred.await()
        val calendarResult = calendarResultDeferred.await()
        val statusMessage = statusResult.exceptionOrNull()?.let { ErrorMapper.toMessage(it) }
        val calendarMessage = calendarResult.exceptionOrNull()?.let { ErrorMapper.toMessage(it) }
        if (state.year == requestedYear && state.month == requestedMonth) {
            applyResult(calendarResult)
        }
        // While the current month is on screen, its own fetch doubles as the current-month
        // calendar.
        val currentCalendarResult = currentCalendarResultDeferred?.await() ?: calendarResult
        // Failed parts keep their old values; the status error takes precedence over the calendar
        // error in the shared error field.
        state = state.copy(
            currentCalendar = currentCalendarResult.getOrNull() ?: state.currentCalendar,
            status = statusResult.getOrNull() ?: state.status,
            isLoading = false,
            isRefreshing = false,
            error = statusMessage ?: calendarMessage,
        )
    }

    /**
     * A null year asks for the current month; that answer also records currentYear and
     * currentMonth, which paging needs before it is allowed.
     */
    private suspend fun loadSignInStatus(): Result<SignInCalendar> {
        val requestedYear = state.year
        val result = container.tokenService.fetchCalendar(requestedYear, state.month)
        if (result.isSuccess && requestedYear == null) {
            state = state.copy(
                currentYear = result.getOrThrow().year,
                currentMonth = result.getOrThrow().month,
            )
        }
        return result
    }

    private suspend fun loadMakeupSignInSlotCode(
        date: String,
        account: String,
    ): String {
        // Each rejection below writes an error for the date and throws CancellationException,
        // which ends the launched coroutine quietly instead of crashing it.
        val config = container.rewardStatusService.loadConfig().getOrElse { error ->
            updateAccount(date, ErrorMapper.toMessage(error))
            throw CancellationException()
        }
        val appMe = container.sessionRecovery.syncAccount().getOrElse { error ->
            updateAccount(date, ErrorMapper.toMessage(error))
            throw CancellationException()
        }
        val status = state.status
        // New-user protection only blocks the make-up when the account is young enough and the
        // status's make-up ad type is in the protected list.
        if (appMe.isCreatedWithinDays(config.strategy.protectionDays()) &&
            config.strategy.protectedAdTypes().contains(status?.makeupAdType)
        ) {
            val message = "当前处于新人保护期，暂不展示此类型广告"
            updateAccount(date, message)
            throw CancellationException()
        }
        // The slot must match both the code and the ad type named in the status.
        val slot = config.slots.firstOrNull {
            it.code == status?.makeupAdSlotCode && it.adType?.typeCode() == status?.makeupAdType
        }
        if (config.isAdsDisabled) {
            updateAccount(date, "当前设备暂不开放广告，未补签")
            throw CancellationException()
        }
        if (slot == null) {
            updateAccount(date, "补签广告位暂未开放，请稍后重试")
            throw CancellationException()
        }
        AdEligibility.getBlockReason(
            slot = slot,
            prefsCache = container.prefsCache,
            strategy = config.strategy,
            isNewUserProtected = appMe.isCreatedWithinDays(config.strategy.protectionDays()),
        )?.let { reason ->
            updateAccount(date, reason)
            throw CancellationException()
        }

        // Reward slots go through grant, all other slot types through show, each tagged with the
        // make-up scene.
        val adResult = if (slot.adType != AdSlotType.REWARD) {
            container.walletSync.runAd(slot.copy(scene = "signin_makeup"))
        } else {
            container.walletSync.runRewardAd(slot.copy(scene = "signin_makeup"))
        }
        // Only a backfill result carries the code the server needs; it is remembered before
        // returning so a later failure can reuse it.
        if (adResult is AdResult.AdBackfill) {
            pendingRecord = Triple(date, account, adResult.code)
            return adResult.code
        }

        updateAccount(
            date = date,
            message = when (adResult) {
                is AdResult.AdError -> adResult.message
                is AdResult.AdFailure -> adResult.message
                else -> "广告尚未展示，未补签，请重试"
            },
        )
        throw CancellationException()
    }

    /**
     * Clears the in-progress date and attaches the error to the date that failed.
     */
    private fun updateAccount(date: String, message: String) {
        state = state.copy(makingUpDate = null, makeupErrorDate = date, makeupError = message)
    }

    fun onPageChanged(offset: Int) {
        // Paging waits until every load and sign action is idle and the current month is known,
        // since currentYear 0 means it is not.
        if (state.isCalendarLoading || state.isLoading || state.isRefreshing || state.isSigning || state.makingUpDate != null || state.currentYear == 0) return
        // Moving forward stops at the current month.
        if (offset > 0 && state.isCalendarCurrent) return
        val targetYearMonth = ItemFilter.forRange(state.yearOrDefault, state.monthOrDefault, offset)
        val targetYear = targetYearMonth.first
        val targetMonth = targetYearMonth.second
        val isCurrentMonth = targetYear == state.currentYear && targetMonth == state.currentMonth
        // The old calendar is cleared so the previous month is not shown under the new header;
        // landing on the current month stores null year and month so the fetch uses the
        // current-month form.
        state = state.copy(
            calendar = null,
            year = targetYear.takeUnless { isCurrentMonth },
            month = targetMonth.takeUnless { isCurrentMonth },
            isCalendarLoading = true,
            calendarError = null,
        )
        viewModelScope.launch {
            applyResult(loadSignInStatus())
        }
    }

    /**
     * A failed fetch keeps the last calendar and sets calendarError; the current-month copy
     * changes only when the current month is on screen.
     */
    fun applyResult(result: Result<SignInCalendar>) {
        state = state.copy(
            currentCalendar = if (state.isCalendarCurrent) {
                result.getOrNull() ?: state.currentCalendar
            } else {
                state.currentCalendar
            },
            calendar = result.getOrNull() ?: state.calendar,
            isCalendarLoading = false,
            calendarError = result.exceptionOrNull()?.let(ErrorMapper::toMessage),
        )
    }

    // The names the sign-in route (CalendarRoute) calls.
    fun refresh() = refreshState()
    /**
     * Aliases in the same order as the actions above; each call just delegates.
     */
    fun sign() = claimSignInReward()
    fun makeup(date: String) = signInWithDate(date)
    fun shiftMonth(offset: Int) = onPageChanged(offset)
    fun retryCalendar() = checkInStatus()
    fun load() = startObserving()
    fun consumeMessage() = resetState()

    // A sign-in reward is announced through the app's reward notifier; true when a notice was shown.
    private fun SessionState.notifyReward(title: String, coin: Int): Boolean = container.rewardNotifier.showReward(title, coin)

    // A make-up ad runs on the ad player: non-reward slot types are shown, reward slots granted.
    private suspend fun RewardFlow.runAd(slot: AdSlot) = container.adLoader.show(slot, null)
    private suspend fun RewardFlow.runRewardAd(slot: AdSlot) = container.adLoader.grant(slot)
}

// The service names this view model was written against, on the SdkHost members that hold them.
private val SdkHost.tokenService get() = signInRepository
private val SdkHost.prefsCache get() = session
private val SdkHost.historyStore get() = adEventQueue
private val SdkHost.rewardStatusService get() = adsRepository
private val SdkHost.sessionRecovery get() = authService

/**
 * Called without a year or month, for the current month.
 */
private suspend fun SignInRepository.fetchCurrentCalendar() = fetchCalendar()
private suspend fun DefaultAuthService.syncAccount() = me()
/**
 * No signed-in user is turned into an empty string, so the account comparisons never see null.
 */
private fun AdSession.currentAccount(): String = currentUserId().orEmpty()


private val SignInResult.isAlready get() = already
private val SignInResult.isHeld get() = held
private val SignInResult.isBonusHeld get() = bonusHeld
private val AdConfig.isAdsDisabled get() = adsDisabled
private fun AdStrategy.protectionDays() = newUserDays
private fun AdStrategy.protectedAdTypes() = newUserBlockTypes
private fun AdType.typeCode() = code
/**
 * Null for any error that is not an ApiException, which keeps the 4xx check false.
 */
private val Throwable.code: Int? get() = (this as? ApiException)?.code

/**
 * Maps the local parameter names onto AdEligibility's own named parameters.
 */
private fun AdEligibility.getBlockReason(slot: AdSlot, prefsCache: AdSession, strategy: AdStrategy, isNewUserProtected: Boolean) =
    getBlockReason(slot = slot, session = prefsCache, strategy = strategy, isNewUser = isNewUserProtected)
