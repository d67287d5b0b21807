/*
 * Reads one feedback thread message from JSON and derives from the author code whether it came
 * from staff or from the current user. It also adds alias properties that pass through the parsed
 * fields.
 */
package app.model

import org.json.JSONObject

/**
 * 单条反馈消息。
 */
data class FeedbackMessage(
    val id: String,
    val author: String,
    val authorLabel: String,
    val body: String,
    val images: List<String>,
    val createdAt: String?,
) {
    /**
     * Exact, case-sensitive match; "staff" or an empty author is not staff.
     */
    val isStaff: Boolean get() = author == "STAFF"

    companion object {
        fun fromJson(json: JSONObject): FeedbackMessage =
            FeedbackMessage(
                id = JsonHelper.optStringValue(json, "id") ?: "",
                author = JsonHelper.optStringValue(json, "author") ?: "",
                authorLabel = JsonHelper.optStringValue(json, "author_label") ?: "",
                body = JsonHelper.optStringValue(json, "body") ?: "",
                images = JsonHelper.optStringList(json, "images"),
                createdAt = JsonHelper.optNonBlankString(json, "created_at"),
            )
    }

    /**
     * Defined as the opposite of isStaff, so any author other than "STAFF", even an empty one,
     * counts as mine.
     */
    val isMine: Boolean get() = !isStaff
    /**
     * Plain aliases of authorLabel and body with no conversion.
     */
    val senderName get() = authorLabel
    val content get() = body
}
