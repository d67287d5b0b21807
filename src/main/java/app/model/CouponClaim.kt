/*
 * Turns a coupon claim JSON object into a data record, handing the snapshot and each order to
 * their own parsers.
 */
package app.model

import org.json.JSONObject

data class CouponClaim(
    val id: String,
    val activity: CouponActivity,
    val status: String,
    val orders: List<CouponUse>,
    val createdAt: String,
) {
    companion object {
        /**
         * Alias that just forwards to fromJson.
         */
        fun from(json: JSONObject?): CouponClaim = fromJson(json)
        fun fromJson(json: JSONObject?): CouponClaim {
            // Null id, status or created_at values fall back to empty strings through orEmpty.
            return CouponClaim(
                id = JsonHelper.optStringValue(json, "id").orEmpty(),
                activity = CouponActivity.fromJson(JsonHelper.optJSONObject(json, "snapshot")),
                status = JsonHelper.optStringValue(json, "status").orEmpty(),
                orders = JsonHelper.optJsonObjectList(json, "orders").map { CouponUse.fromJson(it) },
                createdAt = JsonHelper.optStringValue(json, "created_at").orEmpty(),
            )
        }
    }
}
