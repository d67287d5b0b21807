/*
 * Maps one channel-member JSON object onto ChannelMember. Identity strings fall back to empty,
 * optional text fields stay nullable, earnings are read as longs, and the promotion permission
 * defaults to false; from and parse give the same result.
 */
package app.model

import org.json.JSONObject

/**
 * 邀请渠道人成员项。
 */
data class ChannelMember(
    val id: String,
    val userNo: String,
    val nickname: String,
    val phone: String?,
    val role: String,
    val joinedAt: String?,
    val avatarUrl: String?,
    val today: Long,
    val total: Long,
    val commission: Long,
    val canPromote: Boolean,
) {
    companion object {
        /**
         * Forwards straight to parse.
         */
        fun from(json: JSONObject): ChannelMember = parse(json)
        /** 解析成员项；role 缺失时默认 "MEMBER"。 */
        fun parse(json: JSONObject): ChannelMember = ChannelMember(
            id = JsonFields.optStringValue(json, "user_id").orEmpty(),
            userNo = JsonFields.optStringValue(json, "user_no").orEmpty(),
            nickname = JsonFields.optStringValue(json, "user_nickname").orEmpty(),
            phone = JsonFields.optNonBlankString(json, "user_phone"),
            role = JsonFields.optStringValue(json, "role") ?: "MEMBER",
            joinedAt = JsonFields.optNonBlankString(json, "created_at"),
            avatarUrl = JsonFields.optNonBlankString(json, "user_avatar_url"),
            today = json.optLong("today_earned"),
            total = json.optLong("total_earned"),
            commission = json.optLong("commission_amount"),
            canPromote = JsonFields.optBooleanOrDefault(json, "can_promote", false),
        )
    }

    /**
     * avatar reads avatarUrl on each access and is null whenever avatarUrl is.
     */
    val avatar: String? get() = avatarUrl
}
