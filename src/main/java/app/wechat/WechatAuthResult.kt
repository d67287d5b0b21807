package app.wechat

/** What starting a WeChat authorization gave: the request went out, or why it could not. */
sealed class WechatAuthResult {
    object Redirected : WechatAuthResult()
    data class Failed(val message: String) : WechatAuthResult()
}
