package app.account.bind

import app.model.WechatBinding

/**
 * isBound and nickname are read through binding, so they change only when binding is replaced.
 */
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
    val isBound: Boolean
        get() = binding.isBound

    val nickname: String?
        get() = binding.nickname
}
