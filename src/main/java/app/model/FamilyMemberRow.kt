/*
 * Turns one family-member JSON object into a FamilyMemberRow by mixing plain JSONObject reads with
 * JsonFields helpers. The flags left and isMe default to false, so a row without them counts as a
 * current member who is not the viewer.
 */
package app.model

import org.json.JSONObject

/**
 * 家族成员行。
 */
data class FamilyMemberRow(
    val userId: String,
    val nickname: String?,
    val avatarUrl: String?,
    val role: String,
    val roleLabel: String,
    val contributedTotal: Int,
    val joinedAt: String?,
    val left: Boolean,
    val isMe: Boolean,
    /** 成员记录 id（JSON 的 member_id）。 */
    val memberId: String,
) {
    companion object {
        /**
         * 解析成员行。nickname/avatar_url/joined_at 可缺失（为 null）；user_id/role/role_label 用
         * [JSONObject.optString]，缺失时为 ""；member_id 缺失时兜 ""。
         */
        fun parse(json: JSONObject): FamilyMemberRow = FamilyMemberRow(
            userId = json.optString("user_id"),
            nickname = JsonFields.optNonBlankString(json, "nickname"),
            avatarUrl = JsonFields.optNonBlankString(json, "avatar_url"),
            role = json.optString("role"),
            roleLabel = json.optString("role_label"),
            contributedTotal = JsonFields.optIntOrDefault(json, "contributed_total", 0),
            joinedAt = JsonFields.optNonBlankString(json, "joined_at"),
            left = JsonFields.optBooleanOrDefault(json, "left", false),
            isMe = JsonFields.optBooleanOrDefault(json, "is_me", false),
            memberId = JsonFields.optStringValue(json, "member_id").orEmpty(),
        )
    }
}
