package app.login

/** Answer to an authorization started for login: WeChat's errCode and the auth code. */
sealed class LoginEvent {
    data class Response(val code: Int, val token: String?) : LoginEvent()
}
