/*
 * Parses the caller's own role snapshot in a family from JSON. It reads role, role_label,
 * contributed_total and joined_at the same way FamilyMemberRow.parse does.
 */
package app.model

import org.json.JSONObject

/**
 * 当前用户在该家族的身份快照。
 */
data class FamilyMine(
    val role: String,
    val roleLabel: String,
    val contributedTotal: Int,
    val joinedAt: String?,
) {
    companion object {
        /**
         * 解析我的身份快照。`role`/`role_label` 用 [JSONObject.optString]（缺失为 ""）；
         * `contributed_total` 缺失为 0，`joined_at` 缺失为 null。
         */
        fun parse(json: JSONObject): FamilyMine = FamilyMine(
            role = json.optString("role"),
            roleLabel = json.optString("role_label"),
            contributedTotal = JsonFields.optIntOrDefault(json, "contributed_total", 0),
            joinedAt = JsonFields.optNonBlankString(json, "joined_at"),
        )
    }
}
