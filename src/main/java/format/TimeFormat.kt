package format

import app.util.DateFormatter

/** Relative publish times ("3 分钟前") as the article page shows them; the work is DateFormatter's. */
object TimeFormat {
    fun relative(text: String?): String = DateFormatter.relative(text)
}
