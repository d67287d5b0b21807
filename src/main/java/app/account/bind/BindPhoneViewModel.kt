/*
 * Drives phone binding. The account is synced once on creation, typed input is reduced to digits,
 * an SMS code is requested with a 60-second resend countdown, and phone plus code are submitted
 * through the session's phone login. Every step replaces the single Compose-observed state with a
 * copy, so the screen recomposes on each change. Message and success text are one-shot and are
 * cleared by clearMessage and reset.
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
import app.config.AppConfig
import app.model.AppMe
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BindPhoneViewModel(
    private val container: SdkHost,
) : ViewModel() {
    /**
     * isGuest starts from the cached prefs, so the guest check in submitBind works before the sync
     * finishes.
     */
    var state by mutableStateOf(BindPhoneState(isGuest = container.prefsCache.isGuest()))
        private set

    init {
        loadBindState()
    }

    private fun loadBindState() {
        state = state.copy(loading = true)
        viewModelScope.launch {
            // Any result other than success gives a null me. In that case the earlier maskedPhone
            // is kept and isGuest falls back to the cache. alreadyBound is true only when a synced
            // account has a non-blank masked phone.
            val me = (container.sessionRecovery.syncAccount() as? Result.Success<AppMe>)?.value
            state = state.copy(
                loading = false,
                maskedPhone = me?.maskedPhone ?: state.maskedPhone,
                isGuest = me?.isGuest ?: container.prefsCache.isGuest(),
                alreadyBound = !me?.maskedPhone.isNullOrBlank(),
            )
        }
    }

    fun onPhoneChanged(value: String) {
        val digits = value.filter { it.isDigit() }
        // Non-digits are dropped before truncating, so pasting "138-0013-8000" keeps all 11
        // digits. Any edit clears the shown message.
        state = state.copy(phone = digits.take(11), message = null)
    }

    fun onCodeChanged(value: String) {
        val digits = value.filter { it.isDigit() }
        state = state.copy(smsCode = digits.take(6), message = null)
    }

    fun sendSmsCode() {
        // Blocks a second request while one is in flight or while the resend countdown is still
        // running.
        if (state.sending || state.countdown > 0) return
        if (!isValidPhone(state.phone)) {
            state = state.copy(message = "请输入正确的手机号")
            return
        }
        state = state.copy(sending = true, message = null)
        viewModelScope.launch {
            when (val result = container.sessionRecovery.sendSmsCode(state.phone, "BIND_PHONE")) {
                is Result.Failure -> {
                    state = state.copy(sending = false, message = ErrorMapper.toMessage(result.error))
                }
                is Result.Success -> {
                    state = state.copy(
                        sending = false,
                        countdown = 60,
                        message = "验证码已发送，请注意查收",
                    )
                    // Counts down from 60 to 0, one step per second, inside viewModelScope, so the
                    // loop ends when the view model is cleared. Until it reaches 0, sendSmsCode
                    // returns early.
                    while (state.countdown > 0) {
                        delay(1000)
                        state = state.copy(countdown = state.countdown - 1)
                    }
                }
            }
        }
    }

    fun submitBind() {
        if (state.submitting) return
        // Guests are turned away before validation, so a guest sees this message even with an
        // empty form.
        if (state.isGuest) {
            state = state.copy(message = "请先微信登录，再绑定手机号")
            return
        }
        if (!validateInput()) return
        state = state.copy(submitting = true, message = null)
        viewModelScope.launch {
            when (
                val result = container.sessionRecovery.loginWithPhone(
                    phone = state.phone,
                    smsCode = state.smsCode,
                )
            ) {
                is Result.Success -> {
                    state = state.copy(
                        submitting = false,
                        isGuest = false,
                        succeeded = "绑定成功，${AppConfig.brandName}与进度已保留",
                    )
                }
                is Result.Failure -> {
                    // PHONE_ALREADY_BOUND sets alreadyBound and shows no message, leaving the
                    // screen to react to the flag. Every other failure code resets alreadyBound to
                    // false.
                    val alreadyBound = result.error.code == PHONE_ALREADY_BOUND
                    val message = when (result.error.code) {
                        PHONE_CONFLICT ->
                            "该手机号已被其他账号使用，请更换手机号"
                        PHONE_ALREADY_BOUND -> null
                        else -> ErrorMapper.toMessage(result.error)
                    }
                    state = state.copy(
                        submitting = false,
                        message = message,
                        alreadyBound = alreadyBound,
                    )
                }
            }
        }
    }

    fun clearMessage() {
        state = state.copy(message = null)
    }

    fun reset() {
        state = state.copy(succeeded = null)
    }

    private fun validateInput(): Boolean {
        // The phone must be 11 digits starting with 1, and the code exactly 6 digits. For example,
        // a valid phone with a 5-digit code stops here.
        if (!isValidPhone(state.phone) || state.smsCode.length != 6) {
            state = state.copy(message = "请填写手机号与 6 位验证码")
            return false
        }
        return true
    }

    private fun isValidPhone(phone: String): Boolean =
        phone.length == 11 && phone.startsWith("1")

    companion object {
        // Phone number is already used by another account
        private const val PHONE_CONFLICT = 30001

        // This account already has a phone bound
        private const val PHONE_ALREADY_BOUND = 30002
    }


    // The names the nav layer calls these by.
    fun onPhoneChange(value: String) = onPhoneChanged(value)
    fun onSmsChange(value: String) = onCodeChanged(value)
    fun onSmsCodeChange(value: String) = onCodeChanged(value)
    fun sendSms() = sendSmsCode()
    fun bindPhone() = submitBind()
    /**
     * Clears only the success text; the form fields and any message are left as they are.
     */
    fun dismissSuccess() = reset()
    fun consumeMessage() = clearMessage()
}
