/*
 * Feedback category parsed from JSON. fromJson forwards to parse, and a missing code or name
 * becomes an empty string.
 */
package app.model

import org.json.JSONObject

data class FeedbackCategory(
    val code: String,
    val name: String,
) {
    companion object {
        fun fromJson(json: JSONObject): FeedbackCategory = parse(json)
        fun parse(json: JSONObject): FeedbackCategory = FeedbackCategory(
            code = JsonUtils.optStringValue(json, "code").orEmpty(),
            name = JsonUtils.optStringValue(json, "name").orEmpty(),
        )
    }
}
