/*
 * Maps one commission JSON object onto an immutable record: id, member, category and status fall
 * back to empty strings, and amount comes from optLong, so a missing amount gives 0.
 */
package app.model

import org.json.JSONObject

data class ChannelCommission(
    val id: String,
    val memberId: String,
    val category: String,
    val amount: Long,
    val status: String,
    val createdAt: String?,
) {
    companion object {
        fun from(json: JSONObject): ChannelCommission = parse(json)
        fun parse(json: JSONObject): ChannelCommission {
            return ChannelCommission(
                id = JsonUtils.optStringValue(json, "id") ?: "",
                memberId = JsonUtils.optStringValue(json, "member_user_id") ?: "",
                category = JsonUtils.optStringValue(json, "category") ?: "",
                amount = json.optLong("amount"),
                status = JsonUtils.optStringValue(json, "status") ?: "",
                createdAt = JsonUtils.optNonBlankString(json, "created_at"),
            )
        }
    }

    /**
     * type and amountFen are aliases that return category and amount unchanged.
     */
    val type get() = category
    val amountFen get() = amount
}
