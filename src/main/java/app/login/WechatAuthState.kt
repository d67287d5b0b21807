package app.login

/** What starting a WeChat authorization for login gave: the request went out, or why it could not. */
sealed class WechatAuthState {
    object Launched : WechatAuthState()
    data class Failed(val message: String) : WechatAuthState()
}
