/*
 * Runs a WeChat login and binding screen from one Compose state value, which every step replaces
 * with a modified copy. On creation it starts listening for auth responses and loads account,
 * binding and privacy-policy data. A click either opens a mock confirmation, when the log service
 * reports a return, or starts WeChat auth directly. Confirming also starts auth. A successful
 * response token goes to bindWechat, and any returned session is established before the state is
 * marked successful.
 */
package app.account.bind

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.bootstrap.SdkHost
import app.login.LoginEvent
import kotlinx.coroutines.launch

class LoginViewModel(
  private val container: SdkHost,
) : ViewModel() {
  /**
   * Every update copies currentState, so fields set by earlier updates carry over unless a later
   * copy overrides them.
   */
  private val state = mutableStateOf(WechatLoginState())
  val currentState: WechatLoginState get() = state.value
  init {
    observeSessionFlow()
    loadPrivacyState()
  }
  fun setState(newState: WechatLoginState) {
    state.value = newState
  }
  fun onAgree() {
    setState(currentState.copy(error = null, mockConfirm = false))
    startWeChatAuth()
  }
  fun clearError() {
    setState(currentState.copy(error = null))
  }
  fun onDismiss() {
    setState(currentState.copy(mockConfirm = false))
  }
  private fun loadPrivacyState() {
    viewModelScope.launch {
      // A failed fetch yields null, so the user name keeps its prior value and alreadyBound
      // becomes false.
      val me = (container.sessionRecovery.syncAccount() as? app.bootstrap.Result.Success)?.value
      val binding =
        (container.inboxService.fetchWechatBinding() as? app.bootstrap.Result.Success)?.value
      setState(
        currentState.copy(
          initialLoading = false,
          userName = me?.nickname ?: currentState.userName,
          wechatEnabled = container.logService.isEnabled(),
          alreadyBound = binding?.isBound == true,
        )
      )
      // Falls back to the cached legal items when the fetch fails.
      val privacy =
        (container.syncService.fetchLegalItems() as? app.bootstrap.Result.Success)
          ?.value
          ?: container.syncService.loadCachedItems()
      // Takes the first item whose code contains "privacy"; privacy becomes null when the list is
      // empty or nothing matches.
      setState(currentState.copy(privacy = privacy.firstOrNull { it.code.contains("privacy") }))
    }
  }
  private fun observeSessionFlow() {
    viewModelScope.launch {
      container.logService.events().collect { event ->
        val response = event as? LoginEvent.Response ?: return@collect
        // The service is reset on every response, whether it succeeded or failed.
        container.logService.reset()
        // Only code 0 with a non-blank token proceeds; code 0 with a blank token takes the error
        // branch and is described like any other code.
        if (response.code == 0 && !response.token.isNullOrBlank()) {
          login(response.token)
        } else {
          setState(
            currentState.copy(
              loading = false,
              error = app.login.AuthMessages.describe(response.code, "\u767b\u5f55"),
            )
          )
        }
      }
    }
  }
  private fun login(code: String) {
    setState(currentState.copy(loading = true, error = null))
    viewModelScope.launch {
      when (val result = container.inboxService.bindWechat(code)) {
        is app.bootstrap.Result.Success -> {
          // A returned session must be established first; if that fails, loading is cleared and
          // the method returns without setting success.
          result.value.session?.let {
          val recovered = container.sessionRecovery.establishSession(it)
          if (recovered is app.bootstrap.Result.Failure) {
            setState(
              currentState.copy(
                loading = false,
                error = app.api.ErrorMapper.messageOf(recovered.error),
              )
            )
            return@launch
          }
        }
          // The outcome of this sync is not checked before success is set.
          container.sessionRecovery.syncAccount()
          val binding = result.value.binding
          setState(
            currentState.copy(
              loading = false,
              success = true,
              switchedAccount = result.value.isAccountSwitched,
              userName = binding.nickname ?: currentState.userName,
            )
          )
        }
        is app.bootstrap.Result.Failure ->
          setState(
            currentState.copy(
              loading = false,
              error = app.api.ErrorMapper.messageOf(result.error),
            )
          )
      }
    }
  }
  fun startWeChatAuth() {
    when (val authState = container.logService.authState()) {
      is app.login.WechatAuthState.Launched -> {
        // Loading stays on while WeChat is open, and the hint is shown only until the service
        // reports a return.
        setState(
          currentState.copy(
            loading = true,
            error = if (container.logService.hasReturned()) null else "\u5df2\u6253\u5f00\u5fae\u4fe1\uff0c\u8bf7\u5b8c\u6210\u6388\u6743\u540e\u8fd4\u56de",
          )
        )
      }
      is app.login.WechatAuthState.Failed -> {
        setState(currentState.copy(loading = false, error = authState.message))
      }
    }
  }
  fun onLoginClicked() {
    // Clicks are ignored while a request is in flight or the account is already bound.
    if (currentState.loading || currentState.alreadyBound) return
    if (container.logService.hasReturned()) {
      setState(currentState.copy(mockConfirm = true, error = null))
    } else {
      startWeChatAuth()
    }
  }


  // The names the nav layer calls these by.
  fun requestLogin() = onLoginClicked()
  fun dismissMockConfirm() = onDismiss()
  fun confirmMock() = onAgree()
  fun confirmMockLogin() = onAgree()
  fun consumeMessage() = clearError()
  /** Clears the finished login, so the success sheet is not shown again. */
  fun reset() = setState(currentState.copy(success = false))
}
