/*
 * Reads an optional new-user reward from JSON and returns null unless a positive amount is
 * present, so callers can treat any non-null result as an actual reward.
 */
package app.model

import org.json.JSONObject

/**
 * 新用户奖励快照。amount>0 才视为有奖励。
 */
data class NewUserReward(
    val amount: Int,
    val expiresAt: String?,
) {
    companion object {
        fun from(json: JSONObject?): NewUserReward? = parse(json)
        /**
         * 解析 new_user_reward 对象。JSON 缺失→null；amount 缺失/非正→null。
         */
        fun parse(json: JSONObject?): NewUserReward? {
            if (json == null) return null
            val amount = JsonFields.optIntOrDefault(json, "amount", 0)
            // For example, an amount of 0 or -5 gives null, while an amount of 10 gives a reward.
            if (amount <= 0) return null
            return NewUserReward(amount, JsonFields.optNonBlankString(json, "expires_at"))
        }
    }
}
