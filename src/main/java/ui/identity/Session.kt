/*
 * Keeps the whole real-name page in one immutable IdentityState that every method replaces with a
 * copy, so Compose readers of identityState see each change. The constructor starts the first
 * load; refresh fetches the profile and then the WeChat status in one coroutine. submit checks the
 * form locally, calls the service and, on success, ends in refresh. The submitting flag blocks a
 * second submit while one is in flight.
 */
package ui.identity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import kotlinx.coroutines.launch

/**
 * The real-name page's view model: the verified state comes from /app/me's real_name, the WeChat
 * binding from /app/wechat/bind. submit checks the form, sends it to /app/me/real-name and reloads
 * /app/me on success.
 */
class Session(
    private val sdkHost: SdkHost,
) : ViewModel() {
    /**
     * The screen changes the state only through the handlers below, never by assigning it
     * directly.
     */
    var identityState by mutableStateOf(IdentityState())
        private set

    init {
        load()
    }

    fun load() {
        // Only load sets loading; refresh does not, so the refresh after a successful submit keeps
        // the form on screen instead of the loading view.
        identityState = identityState.copy(loading = true, error = null)
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            when (val me = sdkHost.authService.me()) {
                is Result.Failure -> identityState = identityState.copy(loading = false, error = ErrorMapper.toMessage(me.error))
                is Result.Success -> {
                    // Any WeChat status that is not a success becomes null here, so wechatBound
                    // keeps its previous value (false on the first load) and the page still loads.
                    val binding = (sdkHost.wechatRepository.fetchWechatStatus() as? Result.Success)?.value
                    // Clearing submitting here is what ends a successful submit; the typed name
                    // and idCard are left as they are.
                    identityState = identityState.copy(
                        loading = false,
                        error = null,
                        submitting = false,
                        identity = me.value.realName,
                        wechatBound = binding?.bound ?: identityState.wechatBound,
                    )
                }
            }
        }
    }

    fun name(value: String) {
        // Trims on every keystroke and caps the name at 20 characters, so "  张三 " is stored as
        // "张三".
        identityState = identityState.copy(name = value.trim().take(20))
    }

    fun idCard(value: String) {
        // "110105-19491231002x" becomes "11010519491231002X": the dash is dropped, x is
        // upper-cased, and input is capped at 18 characters.
        identityState = identityState.copy(idCard = value.filter { it.isDigit() || it == 'X' || it == 'x' }.uppercase().take(18))
    }

    fun consent(value: Boolean) {
        identityState = identityState.copy(consent = value)
    }

    fun submit() {
        val s = identityState
        if (s.submitting) return
        identityState = s.copy(
            message = when {
                // Only the length is checked here, not the check digit. Because this case comes
                // first, the consent message appears only once both fields are filled.
                s.name.isBlank() || s.idCard.length != 18 -> "请填写真实姓名与 18 位证件号码"
                !s.consent -> "请先勾选同意提交核验"
                else -> null
            }
        )
        // A validation message aborts the submit; it stays in the state until consumeMessage
        // clears it.
        if (identityState.message != null) return
        identityState = identityState.copy(submitting = true)
        // The request sends s, the values captured when submit was tapped.
        viewModelScope.launch {
            // On success submitting stays set until refresh has brought the verified state in.
            when (val result = sdkHost.authService.verifyRealName(s.name, s.idCard)) {
                is Result.Failure -> identityState = identityState.copy(submitting = false, message = ErrorMapper.toMessage(result.error))
                is Result.Success -> refresh()
            }
        }
    }

    fun consumeMessage() {
        identityState = identityState.copy(message = null)
    }
}
