/*
 * Captures a snapshot of a feature's state from a server JSON object. It holds visibility and play
 * flags, a reason and message, daily counters and limits, and timestamps converted to epoch
 * milliseconds. Every timestamp goes through DateFormatter.parseInstant, and its nullable result
 * decides whether a fallback applies.
 */
package app.model

import org.json.JSONObject
import app.util.DateFormatter

data class QuaviFenState(
    val visible: Boolean,
    val fabEnabled: Boolean,
    val playable: Boolean,
    val reason: String,
    val message: String,
    val serverNow: Long,
    val businessDay: String,
    val todayCount: Int,
    val deviceTodayCount: Int,
    val dailyLimit: Int,
    val openedCount: Int,
    val slotCode: String?,
    val nextAvailableAt: Long?,
    val resetAt: Long?,
    val todayIncome: Int
) {
    companion object {
        /**
         * When parseInstant returns null for server_now, serverNow falls back to the device clock,
         * so it is never null. In the same case nextAvailableAt and resetAt stay null, and code
         * comparing them with serverNow must handle that. For example, a server_now string that
         * parses yields that Instant's epoch millis.
         */
        fun fromJson(obj: JSONObject?): QuaviFenState {
            return QuaviFenState(
                visible = JsonHelper.optBooleanOrDefault(obj, "visible", false),
                fabEnabled = JsonHelper.optBooleanOrDefault(obj, "fab_enabled", false),
                playable = JsonHelper.optBooleanOrDefault(obj, "playable", false),
                reason = JsonHelper.optStringValue(obj, "reason").orEmpty(),
                message = JsonHelper.optStringValue(obj, "message").orEmpty(),
                serverNow = DateFormatter.parseInstant(JsonHelper.optStringValue(obj, "server_now"))?.toEpochMilli()
                    ?: System.currentTimeMillis(),
                businessDay = JsonHelper.optStringValue(obj, "business_day").orEmpty(),
                todayCount = JsonHelper.optIntOrDefault(obj, "today_count", 0),
                deviceTodayCount = JsonHelper.optIntOrDefault(obj, "device_today_count", 0),
                dailyLimit = JsonHelper.optIntOrDefault(obj, "daily_limit", 0),
                openedCount = JsonHelper.optIntOrDefault(obj, "opened_count", 0),
                slotCode = JsonHelper.optNonBlankString(obj, "slot_code"),
                nextAvailableAt = DateFormatter.parseInstant(JsonHelper.optStringValue(obj, "next_available_at"))?.toEpochMilli(),
                resetAt = DateFormatter.parseInstant(JsonHelper.optStringValue(obj, "reset_at"))?.toEpochMilli(),
                todayIncome = JsonHelper.optIntOrDefault(obj, "today_income", 0)
            )
        }
    }
}
