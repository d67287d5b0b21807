/*
 * Parses the next level target, with numbers defaulting to 0 and the name to an empty string.
 */
package app.model

import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optStringValue
import org.json.JSONObject

data class MeLevelNext(
    val level: Int,
    val name: String,
    val minEarned: Int,
    /** 还差累计收益. */
    val gap: Int
) {
    companion object {
        /**
         * Returns the companion itself, so parser.parse(d) is the same call as parse(d).
         */
        val parser: Companion get() = this
        fun parse(d: JSONObject): MeLevelNext = MeLevelNext(
            level = d.optIntOrDefault("level", 0),
            name = d.optStringValue("name") ?: "",
            minEarned = d.optIntOrDefault("min_earned", 0),
            gap = d.optIntOrDefault("gap", 0)
        )
    }
}
