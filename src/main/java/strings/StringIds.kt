package strings

import app.R

/** String resource ids under the names the Mine tab uses. */
object StringIds {
    val MINE_CANRENAME: Int get() = R.string.mine_canrename
}
