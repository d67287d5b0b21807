package app.wechat

/** Answer to an authorization started for binding: WeChat's errCode and the auth code. */
sealed class BindEvent {
    data class Code(val code: Int, val token: String?) : BindEvent()
}
