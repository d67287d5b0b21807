package app.account.bind

import app.model.LegalDocument

/**
 * initialLoading starts true, so the screen opens in its loading state.
 */
data class WechatLoginState(
    val loading: Boolean = false,
    val nickname: String? = null,
    val wechatEnabled: Boolean = false,
    val submitting: Boolean = false,
    val success: Boolean = false,
    val switchedAccount: Boolean = false,
    val alreadyBound: Boolean = false,
    val mockConfirm: Boolean = false,
    val privacy: LegalDocument? = null,
    val initialLoading: Boolean = true,
    val userName: String? = null,
    val error: String? = null,
)

// initialLoading is the screen's first load; loading is the login request in flight. The names the
// screen reads these fields by:
val WechatLoginState.isLoading: Boolean get() = initialLoading
val WechatLoginState.isSubmitting: Boolean get() = loading
val WechatLoginState.isWechatEnabled: Boolean get() = wechatEnabled
val WechatLoginState.isAlreadyBound: Boolean get() = alreadyBound
val WechatLoginState.isMockConfirm: Boolean get() = mockConfirm
val WechatLoginState.isSuccess: Boolean get() = success
val WechatLoginState.isSwitchedAccount: Boolean get() = switchedAccount
val WechatLoginState.message: String? get() = error
