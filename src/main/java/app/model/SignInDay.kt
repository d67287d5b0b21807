/*
 * Parses one day cell of a sign-in calendar. Three derived flags come from the status string, and
 * the other fields are copied with false, 0 or empty-string defaults.
 */
package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optBooleanOrDefault
import org.json.JSONObject

data class SignInDay(
    val date: String,
    val day: Int,
    val status: String,
    val rewardCoin: Int,
    val continuousDays: Int,
    val canMakeup: Boolean,
    val canSign: Boolean,
    val makeup: Boolean,
) {
    /**
     * Each flag compares status exactly, so at most one can be true. Any other value, including
     * the empty default, leaves all three false.
     */
    val isSigned: Boolean get() = status == "signed"
    val isToday: Boolean get() = status == "today"
    val isMissed: Boolean get() = status == "missed"

    class Parser {
        /**
         * A missing date or status becomes an empty string rather than null, which keeps the
         * non-null fields filled.
         */
        fun parse(json: JSONObject): SignInDay = SignInDay(
            date = json.optStringValue("date").orEmpty(),
            day = json.optIntOrDefault("day", 0),
            status = json.optStringValue("status").orEmpty(),
            rewardCoin = json.optIntOrDefault("reward_coin", 0),
            continuousDays = json.optIntOrDefault("continuous_days", 0),
            canMakeup = json.optBooleanOrDefault("can_makeup", false),
            canSign = json.optBooleanOrDefault("can_sign", false),
            makeup = json.optBooleanOrDefault("makeup", false),
        )
    }

    companion object {
        fun parse(json: JSONObject): SignInDay = parser.parse(json)
        val parser = Parser()
    }
}
