/*
 * Builds a channel-leader list item from one JSON object in a single pass. Each scalar field is
 * read through JsonFields helpers, and the nested rates object is handed to ChannelRates.parse.
 */
package app.model

import org.json.JSONObject

/**
 * 邀请渠道人列表项。
 */
data class ChannelLeader(
    val id: String,
    val userId: String,
    val name: String,
    val memberCount: Int,
    val rates: ChannelRates,
) {
    companion object {
        /**
         * 解析渠道人列表项；缺失的字符串字段兜 ""，`member_count` 缺失为 0。
         */
        fun parse(json: JSONObject): ChannelLeader {
            val id = JsonFields.optStringValue(json, "id").orEmpty()
            val userId = JsonFields.optStringValue(json, "user_id").orEmpty()
            val name = JsonFields.optStringValue(json, "name").orEmpty()
            val memberCount = JsonFields.optIntOrDefault(json, "member_count", 0)
            // The rates value from optJsonObject is passed on unchanged, so ChannelRates.parse
            // decides what a missing rates key produces.
            val rates = ChannelRates.parse(JsonFields.optJsonObject(json, "rates"))
            return ChannelLeader(
                id = id,
                userId = userId,
                name = name,
                memberCount = memberCount,
                rates = rates,
            )
        }
    }
}
