package app.login

import app.wechat.BindErrorText

/** Text for a WeChat errCode of a login answer; the same wording as [BindErrorText]. */
object AuthMessages {
    fun describe(code: Int, action: String): String = BindErrorText.format(code, action)
}
