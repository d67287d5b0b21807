/*
 * Builds a month's sign-in calendar from JSON, with scalar fields defaulting to 0 or false. The
 * bonus ladder is read by CardModifiers.parseLadder, and each object in the days array goes
 * through SignInDay's parser in order. startWeekday is then derived from the first day's date.
 */
package app.model

import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optBooleanOrDefault
import app.model.JsonHelper.optJsonObjectList
import java.time.LocalDate
import org.json.JSONObject

/** 某月的签到日历。 */
data class SignInCalendar(
    val year: Int,
    val month: Int,
    val makeupDays: Int,
    val signedToday: Boolean,
    val continuousDays: Int,
    val todayReward: Int,
    val ladder: List<SignInBonus>,
    val days: List<SignInDay>,
) {
    // 首日是星期几（周日为 0）；无数据或日期无法解析时为 0。
    val startWeekday: Int get() {
        val firstDate = days.firstOrNull()?.date ?: return 0
        // LocalDate.parse expects an ISO yyyy-MM-dd string, and a parse failure is caught and
        // turned into 0. dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so % 7 maps
        // Sunday to 0 and Monday through Saturday to 1 through 6.
        return runCatching {
            (LocalDate.parse(firstDate).dayOfWeek.value % 7)
        }.getOrDefault(0)
    }

    class Parser {
        fun parse(json: JSONObject): SignInCalendar = SignInCalendar(
            year = json.optIntOrDefault("year", 0),
            month = json.optIntOrDefault("month", 0),
            makeupDays = json.optIntOrDefault("makeup_days", 0),
            signedToday = json.optBooleanOrDefault("signed_today", false),
            continuousDays = json.optIntOrDefault("continuous_days", 0),
            todayReward = json.optIntOrDefault("today_reward", 0),
            ladder = CardModifiers.parseLadder(json),
            days = json.optJsonObjectList("days").map { day ->
                SignInDay.parser.parse(day)
            },
        )
    }

    companion object {
        fun parse(json: JSONObject?): SignInCalendar = parser.parse(json ?: JSONObject())
        val parser = Parser()
    }
}
