package app.wechat

/** Text for a WeChat errCode that carried no usable auth code; action is "登录" or "绑定". */
object BindErrorText {
    fun format(code: Int, action: String): String = when (code) {
        -2 -> "已取消微信$action"
        -4 -> "微信授权被拒绝，请重试"
        else -> "微信${action}失败（$code），请稍后重试"
    }
}
