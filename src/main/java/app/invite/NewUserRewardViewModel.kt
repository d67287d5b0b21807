/*
 * Drives the new-user reward screen through one Compose state object that the UI reads as value,
 * and every change is written by update as a copy of the current snapshot. Creating the view model
 * starts an account sync that fills in the reward or an error message. Claiming runs in order:
 * updateCode, then requestClaim to open the confirmation, then claim, which binds the code through
 * the invite repository and then announces the credited amount.
 */
package app.invite

import app.auth.DefaultAuthService
import app.invite2.SessionState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost

import kotlinx.coroutines.launch

class NewUserRewardViewModel(private val container: SdkHost) : ViewModel() {
    /**
     * Because this is a Compose mutableStateOf, each assignment made in update makes readers of
     * value recompose.
     */
    private val state = mutableStateOf(NewUserRewardState())

    init {
        startLoading()
    }

    val value: NewUserRewardState
        get() = state.value

    private fun update(next: NewUserRewardState) {
        state.value = next
    }

    fun startLoading() {
        update(value.copy(loading = true, error = null))
        viewModelScope.launch {
            when (val result = container.sessionRecovery.syncAccount()) {
                is Result.Success -> update(
                    value.copy(
                        loading = false,
                        reward = result.value.newUserReward,
                        error = null
                    )
                )
                is Result.Failure -> update(
                    value.copy(loading = false, error = ErrorMapper.toMessage(result.error))
                )
            }
        }
    }

    fun updateCode(value: String) {
        // Keeps only digits and at most six of them, so "12a3456789" becomes "123456"; any edit
        // also clears the pending message.
        update(this.value.copy(code = value.filter(Char::isDigit).take(6), message = null))
    }

    fun requestClaim() {
        // Returns early while a bind request is in flight, so the confirmation cannot reopen
        // during a claim.
        if (value.claiming) return
        if (value.code.length != 6) {
            update(value.copy(message = "请输入 6 位邀请码"))
            return
        }
        update(value.copy(confirmClaim = true, message = null))
    }

    fun dismissConfirm() {
        update(value.copy(confirmClaim = false))
    }

    fun dismissMessage() {
        update(value.copy(message = null))
    }

    fun claim() {
        val current = value
        val code = current.code
        // The length is checked again because claim can be called without requestClaim, and the
        // state is read once into current so the code sent is the one that passed the check.
        if (code.length != 6 || current.claiming) {
            update(value.copy(confirmClaim = false, message = "请输入 6 位邀请码"))
            return
        }
        // Sets claiming and closes the dialog before the request starts, so requestClaim returns
        // early until the result arrives.
        update(current.copy(claiming = true, confirmClaim = false, message = null))
        viewModelScope.launch {
            when (val result = container.rewardService.bindInviteCode(code)) {
                is Result.Success -> {
                    val reward = result.value.newUserRewardAmount
                    // Reads value again after the suspension so edits made while waiting are kept,
                    // and clearing code means a new code must be entered before another claim.
                    update(value.copy(claiming = false, credited = reward, code = ""))
                    // The announcement goes through the container's rewardNotifier only after the
                    // state shows the credited amount.
                    container.sessionState.recordReward("新人奖励", reward, false)
                }
                is Result.Failure -> update(
                    value.copy(claiming = false, message = ErrorMapper.toMessage(result.error))
                )
            }
        }
    }

    // The names the new-user reward refs call.
    fun onCodeChange(value: String) = updateCode(value)
    fun consumeMessage() = dismissMessage()
    fun load() = startLoading()

    // A new-user reward is announced through the app's reward notifier.
    private fun SessionState.recordReward(title: String, amount: Int, notify: Boolean) = container.rewardNotifier.showReward(title, amount, notify)
}

/**
 * A private alias for the host's inviteRepository, visible only in this file.
 */
private val SdkHost.rewardService get() = inviteRepository

