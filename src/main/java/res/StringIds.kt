package res

import app.R

/** The string resources under the names the page builder reads them by. */
object StringIds {
    val app_name = R.string.app_name
    val slogan = R.string.slogan
}
