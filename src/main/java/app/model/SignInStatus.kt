/*
 * Parses the daily sign-in state from a nullable JSON object into a flat record, passing obj
 * straight to the JsonUtils readers with fallbacks of false, 0 or empty string, and handing days
 * and bonus to their own parsers.
 */
package app.model

import org.json.JSONObject

data class SignInStatus(
    val signedToday: Boolean,
    val continuousDays: Int,
    val todayReward: Int,
    val tomorrowReward: Int,
    val makeupDays: Int,
    val ladder: List<Int>,
    val makeupAdType: String,
    val makeupAdSlotCode: String?,
    val today: String,
    val days: List<SignInDay>,
    val bonus: SignInBonus,
) {
    companion object {
        fun parse(obj: JSONObject?): SignInStatus = SignInStatus(
            signedToday = JsonUtils.optBooleanOrDefault(obj, "signed_today", false),
            continuousDays = JsonUtils.optIntOrDefault(obj, "continuous_days", 0),
            todayReward = JsonUtils.optIntOrDefault(obj, "today_reward", 0),
            tomorrowReward = JsonUtils.optIntOrDefault(obj, "tomorrow_reward", 0),
            makeupDays = JsonUtils.optIntOrDefault(obj, "makeup_days", 0),
            ladder = parseLadder(obj),
            makeupAdType = JsonUtils.optStringValue(obj, "makeup_ad_type") ?: "",
            makeupAdSlotCode = JsonUtils.optNonBlankString(obj, "makeup_ad_slot_code"),
            today = JsonUtils.optStringValue(obj, "today") ?: "",
            days = JsonUtils.optJsonObjectList(obj, "days").map { SignInDay.parse(it) },
            bonus = SignInBonus.parse(obj?.optJSONObject("bonus")),
        )

        /**
         * Reads the ladder leniently: numbers are truncated with toInt, strings are trimmed and
         * parsed, and nulls or unparseable text are skipped, so [1, " 3 ", "x", 2.7] gives [1, 3,
         * 2].
         */
        fun parseLadder(obj: JSONObject?): List<Int> {
            val array = JsonUtils.optJsonArray(obj, "ladder") ?: return emptyList()
            return (0 until array.length()).mapNotNull { index ->
                when (val value = array.opt(index)) {
                    is Number -> value.toInt()
                    is String -> value.trim().toIntOrNull()
                    else -> null
                }
            }
        }
    }
}
