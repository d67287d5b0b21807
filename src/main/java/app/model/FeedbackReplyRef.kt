/*
 * Reads the quoted body, images and time of a feedback reply from JSON, with an empty body when
 * none is read.
 */
package app.model

import org.json.JSONObject

data class FeedbackReplyRef(
    val body: String,
    val images: List<String>,
    val createdAt: String?,
) {
    companion object {
        fun fromJson(json: JSONObject): FeedbackReplyRef =
            FeedbackReplyRef(
                body = JsonHelper.optStringValue(json, "body") ?: "",
                images = JsonHelper.optStringList(json, "images"),
                createdAt = JsonHelper.optNonBlankString(json, "created_at"),
            )
    }
}
