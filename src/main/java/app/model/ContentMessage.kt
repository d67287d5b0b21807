/*
 * Reads one content message from JSON into an immutable value. Id and title fall back to empty
 * strings, the pinned flag to false, and the optional category, summary and publish time are read
 * through optNonBlankString.
 */
package app.model

import org.json.JSONObject

data class ContentMessage(
    val id: String,
    val categoryCode: String?,
    val categoryName: String?,
    val title: String,
    val summary: String?,
    val pinned: Boolean,
    val publishedAt: String?,
) {
    companion object {
        /**
         * Takes a non-null object, unlike the nullable parsers in the other models.
         */
        fun fromJson(json: JSONObject): ContentMessage =
            ContentMessage(
                id = JsonHelper.optStringValue(json, "id") ?: "",
                categoryCode = JsonHelper.optNonBlankString(json, "category_code"),
                categoryName = JsonHelper.optNonBlankString(json, "category_name"),
                title = JsonHelper.optStringValue(json, "title") ?: "",
                summary = JsonHelper.optNonBlankString(json, "summary"),
                pinned = JsonHelper.optBooleanOrDefault(json, "pinned", false),
                publishedAt = JsonHelper.optNonBlankString(json, "published_at"),
            )
    }
}
