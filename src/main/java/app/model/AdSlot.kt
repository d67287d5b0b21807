/*
 * Turns one ad-slot JSON object into an immutable AdSlot; the companion's parse simply forwards to
 * fromJson, which reads each field by its snake_case key.
 */
package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optIntOrDefault
import org.json.JSONObject

/** 一个广告位。 */
data class AdSlot(
    val platformCode: String,
    val code: String,
    val adType: AdType?,
    val priority: Int,
    val freqLimitPerDay: Int,
    val minIntervalSec: Int,
    val showDelaySec: Int,
    /** 展示场景。 */
    val scene: String = "",
) {
    companion object {
        fun parse(json: JSONObject): AdSlot = fromJson(json)
        /**
         * Absent string keys become empty strings and absent numbers become 0. adType may be null,
         * as returned by AdType.fromCode. scene is not read here, so it keeps its default.
         */
        fun fromJson(json: JSONObject): AdSlot = AdSlot(
            platformCode = json.optStringValue("platform_code").orEmpty(),
            code = json.optStringValue("code").orEmpty(),
            adType = AdType.fromCode(json.optStringValue("ad_type")),
            priority = json.optIntOrDefault("priority", 0),
            freqLimitPerDay = json.optIntOrDefault("freq_limit_per_day", 0),
            minIntervalSec = json.optIntOrDefault("min_interval_sec", 0),
            showDelaySec = json.optIntOrDefault("show_delay_sec", 0),
        )
    }
}
