/*
 * Drives an invite status screen: it loads invite data alongside an account sync that determines
 * whether the user is a guest, and it submits an invite application. Results go into one Compose
 * state holder that is replaced by copies. After a successful application, loadInitial runs again
 * so the screen shows fresh data. Specific ApiException codes set the blocked and identityRequired
 * flags. refreshFlags updates the guest-related flags from the local prefs cache without a network
 * call.
 */
package app.invite

import app.api.ApiException
import app.auth.DefaultAuthService
import app.auth.InviteRepository
import app.invite2.AdSession
import app.model.JsonWrapper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.BrandStyle
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 邀请状态页 ViewModel.
 *
 * 负责拉「我的邀请」与账号游客状态, 以及领取邀请奖励.
 */
public class StatusViewModel(
    private val container: SdkHost,
    private val uiConfig: () -> BrandStyle,
) : ViewModel() {

    private val screenState = mutableStateOf(InviteState())

    public val state: InviteState get() = screenState.value

    init {
        loadInitial()
    }

    /** 拉「我的邀请」, 并发同步账号以获取游客状态 */
    public fun loadInitial() {
        val current = state
        // Marks the screen as loading and clears the earlier error before the coroutine starts.
        screenState.value = current.copy(loading = true, error = null)
        viewModelScope.launch {
            val repository = container.rewardService
            // Two parallel calls: account sync and invite data.
            val accountDeferred = async { container.sessionRecovery.syncAccount() }
            val inviteDeferred = async {
                val pageSize = uiConfig().getPageModel("invite").getInt("records_count")
                // The page size from the brand style is passed as the number of records returned
                // with the invite.
                repository.getMyInviteWithRecords(pageSize)
            }
            val accountResult = accountDeferred.await()
            val inviteResult = inviteDeferred.await()

            val me = (accountResult as? Result.Success)?.value
            // If the account sync fails, the guest flag falls back to the value cached in
            // prefsCache.
            val isGuest = me?.isGuest ?: container.prefsCache.isGuest()

            // identityRequired is never raised here; it stays true only while the user is still a
            // guest. On failure the existing invite is left in place.
            screenState.value = when (inviteResult) {
                is Result.Success -> state.copy(
                    loading = false,
                    invite = inviteResult.value,
                    identified = !isGuest,
                    identityRequired = state.identityRequired && isGuest,
                    blocked = false,
                )
                is Result.Failure -> {

                    // Only an ApiException carrying code 80000 marks the screen as blocked; code()
                    // returns null for other throwables, so the comparison is false for them.
                    val isBlocked = inviteResult.error.code() == 80000

                    state.copy(
                        loading = false,
                        identified = !isGuest,
                        blocked = isBlocked,
                        error = ErrorMapper.toMessage(inviteResult.error),
                    )
                }
            }
        }
    }

    /** 从缓存刷新身份状态, 不走网络 */
    public fun refreshFlags() {
        val cachedIsGuest = container.prefsCache.isGuest()
        // Applies the same rule as after loading: a user who is no longer a guest drops
        // identityRequired.
        screenState.value = state.copy(
            identified = !cachedIsGuest,
            identityRequired = state.identityRequired && cachedIsGuest,
        )
    }

    /** 领取邀请奖励; 成功后重新加载. */
    public fun refreshStatus() {
        val current = state
        // 领取中不重入
        if (current.applying) return
        // applying stays true until the request returns, so repeated calls in between are ignored.
        screenState.value = current.copy(applying = true, message = null)
        viewModelScope.launch {
            val repository = container.rewardService
            when (val result = repository.applyInvite()) {
                is Result.Success -> {
                    // 成功: 清除领取状态并重新加载
                    screenState.value = state.copy(applying = false, message = null)
                    // applying is cleared first, so the reload starts from a state without the
                    // flag.
                    loadInitial()
                }
                is Result.Failure -> {
                    // identityRequired is set only for error code 20011 and is cleared for any
                    // other failure.
                    screenState.value = state.copy(
                        applying = false,
                        identityRequired = result.error.code() == 20011,
                        message = ErrorMapper.toMessage(result.error),
                    )
                }
            }
        }
    }

    /** 申请成为邀请人 (the route's apply action). */
    public fun apply(): Unit = refreshStatus()
}

// The service names this view model was written against, on the SdkHost members that hold them.
private val SdkHost.rewardService get() = inviteRepository
private fun JsonWrapper.getInt(key: String): Int = readInt(key)
/**
 * The page size passes through as the preview size for getMyInvite.
 */
private suspend fun InviteRepository.getMyInviteWithRecords(previewSize: Int) = getMyInvite(previewSize)
private fun AdSession.isGuest(): Boolean = isGuest
/**
 * Throwables that are not an ApiException yield null, which matches none of the codes checked
 * above.
 */
private fun Throwable.code(): Int? = (this as? ApiException)?.code

