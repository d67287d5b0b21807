/*
 * Builds a ReadingCategory from a JSON object. id, code and name become empty strings on a null
 * lookup, and entry_count falls back to 0.
 */
package app.model

import org.json.JSONObject

data class ReadingCategory(
    val id: String,
    val code: String,
    val name: String,
    val entryCount: Int,
) {
    companion object ReadingCategoryParser {
        /**
         * Same as parse.
         */
        fun fromJson(json: JSONObject): ReadingCategory = parse(json)
        fun parse(json: JSONObject): ReadingCategory {
            val id = JsonFields.optStringValue(json, "id").orEmpty()
            val code = JsonFields.optStringValue(json, "code").orEmpty()
            val name = JsonFields.optStringValue(json, "name").orEmpty()
            val entryCount = JsonFields.optIntOrDefault(json, "entry_count", 0)
            return ReadingCategory(id, code, name, entryCount)
        }
    }
}
