/*
 * Builds one feedback ticket list row from a JSON object. Plain strings are made non-null with
 * orEmpty. The two timestamps stay nullable, so callers can tell a missing time from an empty one.
 * Counts default to 0, and the latest reply is parsed only when the reply object is present.
 */
package app.model

import org.json.JSONObject

/** 反馈工单列表项。 */
data class FeedbackTicket(
    val id: String,
    val categoryCode: String,
    val categoryName: String,
    val status: String,
    val statusLabel: String,
    val summary: String,
    val lastReply: FeedbackReply?,
    val imageCount: Int,
    val messageCount: Int,
    val lastMessageAt: String?,
    val createdAt: String?,
) {
    companion object {
        /** 从单个工单 JSON 对象解析；缺字段给安全默认值 */
        fun fromJson(json: JSONObject): FeedbackTicket {
            // The category is a nested object, read once here so that both code and name come from
            // the same source.
            val category = JsonUtils.opt(json, "category")
            return FeedbackTicket(
                id = JsonUtils.optStringValue(json, "id").orEmpty(),
                categoryCode = JsonUtils.optStringValue(category, "code").orEmpty(),
                categoryName = JsonUtils.optStringValue(category, "name").orEmpty(),
                status = JsonUtils.optStringValue(json, "status").orEmpty(),
                statusLabel = JsonUtils.optStringValue(json, "status_label").orEmpty(),
                summary = JsonUtils.optStringValue(json, "summary").orEmpty(),
                lastReply = JsonUtils.opt(json, "last_reply")?.let { FeedbackReply.fromJson(it) },
                imageCount = JsonUtils.optIntOrDefault(json, "image_count", 0),
                messageCount = JsonUtils.optIntOrDefault(json, "message_count", 0),
                lastMessageAt = JsonUtils.optNonBlankString(json, "last_message_at"),
                createdAt = JsonUtils.optNonBlankString(json, "created_at"),
            )
        }
    }
}
