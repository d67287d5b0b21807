/*
 * Represents one reading entry parsed from JSON, with text fields, counts and an update time kept
 * as raw text. The preview text comes from summary or excerpt.
 */
package app.model

import org.json.JSONObject

data class ReadingEntry(
    val id: String,
    val categoryId: String?,
    val categoryName: String?,
    val title: String,
    val summary: String?,
    val coverUrl: String?,
    val excerpt: String?,
    val viewCount: Int,
    val likeCount: Int,
    val updatedAt: String?
) {
    /**
     * Uses summary unless it is null or blank, otherwise excerpt, which may itself be null. For
     * example, summary "  " with excerpt "Intro" gives "Intro".
     */
    val summaryOrExcerpt: String?
        get() = summary?.takeIf { it.isNotBlank() } ?: excerpt

    companion object {
        fun parse(json: JSONObject): ReadingEntry = fromJson(json)
        /**
         * id and title become empty strings when absent, and counts default to 0.
         */
        fun fromJson(json: JSONObject): ReadingEntry {
            return ReadingEntry(
                id = JsonHelper.optStringValue(json, "id").orEmpty(),
                categoryId = JsonHelper.optNonBlankString(json, "category_id"),
                categoryName = JsonHelper.optNonBlankString(json, "category_name"),
                title = JsonHelper.optStringValue(json, "title").orEmpty(),
                summary = JsonHelper.optNonBlankString(json, "summary"),
                coverUrl = JsonHelper.optNonBlankString(json, "cover_url"),
                excerpt = JsonHelper.optNonBlankString(json, "excerpt"),
                viewCount = JsonHelper.optIntOrDefault(json, "view_count", 0),
                likeCount = JsonHelper.optIntOrDefault(json, "like_count", 0),
                updatedAt = JsonHelper.optNonBlankString(json, "updated_at")
            )
        }
    }
}
