/*
 * Parses the ticket detail header and its message thread from one JSON object. The header fields
 * follow the same defaults as the list item. Each entry in the messages array becomes an
 * AttachmentItem.
 */
package app.model

import org.json.JSONObject

/** 反馈工单详情：工单头部 + 对话消息列表。 */
data class FeedbackTicketDetail(
    val id: String,
    val categoryCode: String,
    val categoryName: String,
    val status: String,
    val statusLabel: String,
    val createdAt: String?,
    val closedAt: String?,
    val messages: List<AttachmentItem>,
) {
    /**
     * The comparison is exact and case-sensitive, so a status of "closed" or a blank status gives
     * false; statusLabel is never consulted.
     */
    val isClosed: Boolean get() = status == "CLOSED"

    companion object {
        /** 从详情 JSON 对象解析；缺字段给安全默认值。 */
        fun fromJson(obj: JSONObject?): FeedbackTicketDetail {
            val category = JsonUtils.opt(obj, "category")
            return FeedbackTicketDetail(
                id = JsonUtils.optStringValue(obj, "id").orEmpty(),
                categoryCode = JsonUtils.optStringValue(category, "code").orEmpty(),
                categoryName = JsonUtils.optStringValue(category, "name").orEmpty(),
                status = JsonUtils.optStringValue(obj, "status").orEmpty(),
                statusLabel = JsonUtils.optStringValue(obj, "status_label").orEmpty(),
                createdAt = JsonUtils.optNonBlankString(obj, "created_at"),
                closedAt = JsonUtils.optNonBlankString(obj, "closed_at"),
                messages = JsonUtils.optJsonObjectList(obj, "messages").map { AttachmentItem.fromJson(it) },
            )
        }
    }
}
