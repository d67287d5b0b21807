/*
 * Holds one coupon use read from JSON by a companion factory that fills each field from the key of
 * the same name.
 */
package app.model

import org.json.JSONObject

data class CouponUse(
    val id: String,
    val status: String,
    val received: Boolean,
    val reward: CouponReward?
) {
    companion object {
        /**
         * Null text becomes an empty string, and reward stays null unless optJsonObject yields an
         * object.
         */
        fun fromJson(json: JSONObject): CouponUse {
            return CouponUse(
                id = JsonHelper.optStringValue(json, "id").orEmpty(),
                status = JsonHelper.optStringValue(json, "status").orEmpty(),
                received = JsonHelper.optBooleanOrDefault(json, "received", false),
                reward = JsonHelper.optJsonObject(json, "reward")?.let { CouponReward.fromJson(it) }
            )
        }
    }
}
