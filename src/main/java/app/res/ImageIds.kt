package app.res

import app.R

/** Image resource ids under the names some screens use. */
object ImageIds {
    val wechatLogo: Int get() = R.drawable.wechat_logo
}
