/*
 * Holds and drives the state of a screen that binds or unbinds a WeChat identity on the current
 * account. Every action replaces the single Compose-observed uiState with a modified copy, and
 * network calls run in viewModelScope. Binding happens in two halves: bindWechat starts the
 * external authorization, then observeAuth receives the result event and passes its token to
 * submitBindCode. The submitting flag keeps loads and unbinds from overlapping a request, and the
 * confirm flags gate dialogs that must be accepted before a step runs.
 */
package app.account.bind

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.wechat.BindErrorText
import app.wechat.BindEvent
import app.wechat.WechatAuthResult
import kotlinx.coroutines.launch

class WechatBindViewModel(
    private val container: SdkHost
) : ViewModel() {
    /**
     * Only this class can assign the state, and each write is a whole copy, so the screen
     * recomposes on every change.
     */
    var uiState by mutableStateOf(BindWechatState())
        private set

    /**
     * Starts the status load and the auth-event collector as soon as the view model exists. Both
     * run until viewModelScope is cancelled.
     */
    init {
        loadWechatStatus()
        observeAuth()
    }

    fun loadWechatStatus() {
        if (uiState.isSubmitting) return
        // The spinner shows only before the first successful load, so a later reload keeps the
        // current binding on screen. Any earlier error is cleared.
        uiState = uiState.copy(loading = !uiState.isLoaded, error = null)
        viewModelScope.launch {
            // Copies from uiState as it stands after the fetch returns, not from the state
            // captured before it. On failure, the old binding and loaded flag are kept. The
            // OAuth-enabled flag is read again in both branches.
            uiState = when (val result = container.inboxService.fetchWechatBinding()) {
                is Result.Success -> uiState.copy(
                    loading = false,
                    binding = result.value,
                    loaded = true,
                    oauthEnabled = container.logService.isOauthEnabled()
                )

                is Result.Failure -> uiState.copy(
                    loading = false,
                    error = ErrorMapper.toMessage(result.error),
                    oauthEnabled = container.logService.isOauthEnabled()
                )
            }
        }
    }

    fun bindWechat() {
        // Does not wait for the authorization outcome. Redirected only marks submitting, and the
        // real result arrives later through observeAuth.
        when (val result = container.logService.startAuth()) {
            is WechatAuthResult.Redirected -> uiState = uiState.copy(
                submitting = true,
                message = if (container.logService.isWeChatInstalled()) null else "已跳转微信，请在微信中完成授权后返回"
            )

            is WechatAuthResult.Failed -> uiState = uiState.copy(message = result.message)
        }
    }

    fun unbindWechat() {
        // Runs only after requestUnbind has opened the confirmation and while no request is
        // pending.
        if (uiState.isSubmitting || !uiState.isConfirmUnbind) return
        uiState = uiState.copy(submitting = true, message = null)
        viewModelScope.launch {
            when (val result = container.inboxService.unbindWechat()) {
                is Result.Failure -> uiState = uiState.copy(
                    submitting = false,
                    message = ErrorMapper.toMessage(result.error)
                )

                is Result.Success -> {
                    // The account is synced before the state changes, so the success message
                    // appears only after syncing returns. On failure, the confirmation stays open
                    // and shows the error.
                    container.sessionRecovery.syncAccount()
                    uiState = uiState.copy(
                        binding = result.value,
                        submitting = false,
                        message = "微信已解绑",
                        confirmUnbind = false
                    )
                }
            }
        }
    }

    fun clearSuccess() {
        uiState = uiState.copy(succeeded = null)
    }

    fun retryAuthorization() {
        // With WeChat installed, a confirmation dialog is raised first and
        // confirmMockAuthorization then starts the bind. Without WeChat, the bind starts at once.
        if (container.logService.isWeChatInstalled()) {
            uiState = uiState.copy(confirmMockAuth = true, message = null)
        } else {
            bindWechat()
        }
    }

    fun confirmUnbindRequest() {
        // A bound account gets a rebind confirmation first, which confirmRebind turns into
        // retryAuthorization. An unbound account goes straight to it.
        if (uiState.isSubmitting || !uiState.isOauthEnabled) return
        if (uiState.isBound) {
            uiState = uiState.copy(confirmWxRebind = true, message = null)
        } else {
            retryAuthorization()
        }
    }

    private fun observeAuth() {
        viewModelScope.launch {
            container.logService.events().collect { event ->
                val e = event as? BindEvent.Code ?: return@collect
                // The event is acknowledged before its outcome is handled, for both success and
                // error codes.
                container.logService.acknowledge()
                val code = e.token
                // A zero code with a non-blank token submits that token. Any other code, or a
                // blank token, ends submitting with a formatted error.
                if (e.code == 0 && !code.isNullOrBlank()) {
                    submitBindCode(code)
                } else {
                    uiState = uiState.copy(
                        submitting = false,
                        message = BindErrorText.format(e.code, "绑定")
                    )
                }
            }
        }
    }

    private fun submitBindCode(code: String) {
        uiState = uiState.copy(submitting = true, message = null)
        viewModelScope.launch {
            when (val result = container.inboxService.bindWechat(code)) {
                is Result.Failure -> uiState = uiState.copy(
                    submitting = false,
                    message = ErrorMapper.toMessage(result.error)
                )

                is Result.Success -> {
                    val bindResult = result.value
                    val session = bindResult.session
                    // A result that carries a session switches the app to that session first. If
                    // that fails, return@launch leaves the binding unchanged and shows only the
                    // error.
                    if (session != null) {
                        when (val create = container.sessionRecovery.establishSession(session)) {
                            is Result.Failure -> {
                                uiState = uiState.copy(
                                    submitting = false,
                                    message = ErrorMapper.toMessage(create.error)
                                )
                                return@launch
                            }

                            is Result.Success -> {
                                container.sessionRecovery.syncAccount()
                            }
                        }
                    }

                    // The success text and switchedAccount both follow isAccountSwitched. The
                    // succeeded text stays set until clearSuccess runs.
                    uiState = uiState.copy(
                        binding = bindResult.binding,
                        submitting = false,
                        succeeded = if (bindResult.isAccountSwitched) "已登录该微信绑定的账号" else "微信身份绑定成功",
                        switchedAccount = bindResult.isAccountSwitched
                    )
                }
            }
        }
    }

    fun confirmMockAuthorization() {
        uiState = uiState.copy(message = null, confirmMockAuth = false)
        bindWechat()
    }

    fun clearSwitchedAccount() {
        uiState = uiState.copy(confirmWxRebind = false)
    }

    fun confirmRebind() {
        uiState = uiState.copy(confirmWxRebind = false)
        retryAuthorization()
    }

    fun clearMessage() {
        uiState = uiState.copy(message = null)
    }

    fun cancelMockAuthorization() {
        uiState = uiState.copy(confirmMockAuth = false)
    }

    fun cancelUnbind() {
        if (!uiState.isSubmitting) {
            // The dialog cannot be dismissed while the unbind request is in flight.
            uiState = uiState.copy(confirmUnbind = false)
        }
    }

    fun requestUnbind() {
        if (!uiState.isSubmitting && uiState.isBound) {
            uiState = uiState.copy(confirmUnbind = true)
        }
    }


    // The names the nav layer calls these by.
    fun requestWxBind() = confirmUnbindRequest()
    /**
     * Each alias only forwards its call. Both load and checkWechatEnabled run the same status
     * reload, including its isSubmitting guard.
     */
    fun dismissWxRebindConfirm() = clearSwitchedAccount()
    fun confirmWxRebind() = confirmRebind()
    fun dismissMockAuth() = cancelMockAuthorization()
    fun confirmMockAuth() = confirmMockAuthorization()
    fun dismissSuccess() = clearSuccess()
    fun consumeMessage() = clearMessage()
    fun dismissUnbind() = cancelUnbind()
    fun unbind() = unbindWechat()
    fun load() = loadWechatStatus()
    fun checkWechatEnabled() = loadWechatStatus()
}
