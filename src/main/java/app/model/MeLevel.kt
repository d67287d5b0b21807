/*
 * Parses a level record from JSON, and hands an optional nested next object to MeLevelNext's
 * parser.
 */
package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optInteger
import app.model.JsonHelper.optIntOrDefault
import org.json.JSONObject

data class MeLevel(
    val level: Int,
    val name: String,
    val minEarned: Int,
    val next: MeLevelNext?,
) {
    class Parser {
        fun parse(json: JSONObject?): MeLevel? {
            if (json == null) return null
            // The level number is the only required field. A null object or a missing level gives
            // null, while name and minEarned fall back to "" and 0.
            val level = json.optInteger("level") ?: return null
            return MeLevel(
                level = level,
                name = json.optStringValue("name").orEmpty(),
                minEarned = json.optIntOrDefault("min_earned", 0),
                next = json.optJsonObjectOrNull("next")?.let(MeLevelNext.parser::parse),
            )
        }
    }

    companion object {
        fun from(json: JSONObject?): MeLevel? = parser.parse(json)
        val parser = Parser()
    }
}
