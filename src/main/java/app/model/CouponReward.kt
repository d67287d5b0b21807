/*
 * Builds a CouponReward from a JSON object that may be null. String fields fall back to an empty
 * string on a null lookup.
 */
package app.model

import org.json.JSONObject

data class CouponReward(
    val id: String,
    val amount: Int,
    val status: String,
    val reason: String,
) {
    companion object CouponRewardParser {
        fun fromJson(json: JSONObject?): CouponReward = parse(json)
        fun parse(json: JSONObject?): CouponReward {
            val id = JsonFields.optStringValue(json, "id").orEmpty()
            // Passes 0 as the fallback amount to optIntOrDefault.
            val amount = JsonFields.optIntOrDefault(json, "amount", 0)
            val status = JsonFields.optStringValue(json, "status").orEmpty()
            val reason = JsonFields.optStringValue(json, "reason").orEmpty()
            return CouponReward(id, amount, status, reason)
        }
    }
}
