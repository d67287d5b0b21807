package app.auth

/** The text of the prompt shown when an order needs a WeChat login first (20011). */
object BindPromptCopy {
    fun message(): String = "兑换好物需要先完成微信登录，登录后即可继续兑换。"
}
