package app.res

import app.R

/** String resource ids under the names some screens use. */
object StringIds {
    val appName: Int get() = R.string.app_name
    val slogan: Int get() = R.string.slogan
}
