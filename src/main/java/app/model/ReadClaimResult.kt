/*
 * Result of a reading-reward claim. Every flag defaults to false and amount defaults to 0, so a
 * missing or partial response reads as nothing granted.
 */
package app.model

import org.json.JSONObject

/** 阅读领取结果。 */
data class ReadClaimResult(val granted: Boolean, val amount: Int, val duplicated: Boolean, val held: Boolean) {
    companion object {
        /** 从 JSON 对象解析；字段缺失给安全默认值（默认「未发放」） */
        fun fromJson(obj: JSONObject?): ReadClaimResult = ReadClaimResult(
            granted = JsonUtils.optBooleanOrDefault(obj, "granted", false),
            amount = JsonUtils.optIntOrDefault(obj, "amount", 0),
            duplicated = JsonUtils.optBooleanOrDefault(obj, "duplicated", false),
            held = JsonUtils.optBooleanOrDefault(obj, "held", false),
        )
    }
}
