/*
 * Builds a task requirement from a JSON object, reading required fields strictly and optional ones
 * with defaults.
 */
package app.model

import org.json.JSONObject

data class TaskRequirement(
    val code: String,
    val title: String,
    val instruction: String,
    val kind: String,
    val exampleUrl: String?,
    val minCount: Int,
    val maxCount: Int,
) {
    companion object {
        /**
         * getString throws JSONException when code, title, instruction or kind is absent;
         * min_count and max_count default to 1 when missing.
         */
        fun fromJson(value: JSONObject): TaskRequirement {
            return TaskRequirement(
                code = value.getString("code"),
                title = value.getString("title"),
                instruction = value.getString("instruction"),
                kind = value.getString("kind"),
                exampleUrl = JsonHelper.optNonBlankString(value, "example_url"),
                minCount = value.optInt("min_count", 1),
                maxCount = value.optInt("max_count", 1),
            )
        }
    }
}
