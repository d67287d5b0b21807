package app.account.bind

import app.model.LegalDocument

/**
 * loading starts true, so the screen opens in its loading state.
 */
internal data class WechatLoginState(
    val loading: Boolean = true,
    val nickname: String? = null,
    val wechatEnabled: Boolean = false,
    val submitting: Boolean = false,
    val message: String? = null,
    val success: Boolean = false,
    val switchedAccount: Boolean = false,
    val alreadyBound: Boolean = false,
    val mockConfirm: Boolean = false,
    val privacy: LegalDocument? = null
)
