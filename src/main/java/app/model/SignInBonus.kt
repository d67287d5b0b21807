/*
 * Parses one bonus entry of the sign-in reward ladder and fills every absent field with a default,
 * so callers get non-null values without checks.
 */
package app.model

import app.model.JsonHelper.optNonBlankString
import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optBooleanOrDefault
import org.json.JSONObject

/**
 * 签到额外奖励：开关、所需天数、金币范围及达成状态。
 */
data class SignInBonus(
    val enabled: Boolean,
    val days: Int,
    val minCoin: Int,
    val maxCoin: Int,
    val achieved: Boolean,
    val rewardCoin: Int,
    val status: String,
) {
    class Parser {
        fun parse(json: JSONObject): SignInBonus = SignInBonus(
            enabled = json.optBooleanOrDefault("enabled", false),
            days = json.optIntOrDefault("days", 7),
            minCoin = json.optIntOrDefault("min_coin", 0),
            maxCoin = json.optIntOrDefault("max_coin", 0),
            achieved = json.optBooleanOrDefault("achieved", false),
            rewardCoin = json.optIntOrDefault("reward_coin", 0),
            status = json.optNonBlankString("status") ?: "NONE",
        )
    }

    companion object {
        fun parse(json: JSONObject?): SignInBonus = parser.parse(json ?: JSONObject())
        val parser = Parser()
    }
}
