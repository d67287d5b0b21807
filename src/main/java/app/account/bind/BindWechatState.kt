/*
 * Holds one snapshot of the WeChat-binding screen: load and submit flags, the current binding,
 * one-shot message and success text, and separate confirm flags for the rebind, mock-auth and
 * unbind dialogs. The extensions below give the names the screen and view model read these fields
 * by.
 */
package app.account.bind

import app.api.ApiException
import app.model.WechatBindResult
import app.model.WechatBinding

data class BindWechatState(
    val loading: Boolean = true,
    val binding: WechatBinding = WechatBinding.empty(),
    val submitting: Boolean = false,
    val message: String? = null,
    val succeeded: String? = null,
    val switchedAccount: Boolean = false,
    val confirmWxRebind: Boolean = false,
    val confirmMockAuth: Boolean = false,
    val confirmUnbind: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val oauthEnabled: Boolean = false,
) {
    /**
     * Read through binding each time, so replacing binding with copy updates it without keeping a
     * separate field in step.
     */
    val isBound: Boolean
        get() = binding.isBound

    val nickname: String?
        get() = binding.nickname
}

// The names the screen and view model read these fields by.
val BindWechatState.isLoading: Boolean get() = loading
val BindWechatState.isLoaded: Boolean get() = loaded
val BindWechatState.isSubmitting: Boolean get() = submitting
val BindWechatState.isOauthEnabled: Boolean get() = oauthEnabled
val BindWechatState.isSwitchedAccount: Boolean get() = switchedAccount
val BindWechatState.isConfirmWxRebind: Boolean get() = confirmWxRebind
val BindWechatState.isConfirmMockAuth: Boolean get() = confirmMockAuth
val BindWechatState.isConfirmUnbind: Boolean get() = confirmUnbind
/**
 * successTitle and wechatName are aliases of succeeded and of the binding's nickname.
 */
val BindWechatState.successTitle: String? get() = succeeded
val BindWechatState.wechatName: String? get() = nickname
internal val WechatBinding.isBound: Boolean get() = bound
internal val WechatBindResult.isAccountSwitched: Boolean get() = accountSwitched

/** The API error code of a failure, when the backend gave one. */
internal val Throwable.code: Int? get() = (this as? ApiException)?.code
