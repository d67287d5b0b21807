package app.model

import app.model.JsonHelper.optIntOrDefault
import org.json.JSONObject

/**
 * 今日阅读领取情况。
 *
 * @property claimed 提供的 claimed 数值。
 * @property dailyLimit 提供的每日 limit 数值。
 */
data class ReadToday(
    val claimed: Int,
    val dailyLimit: Int,
) {
    companion object {
        val parser: Companion get() = this
        fun from(obj: JSONObject?): ReadToday? = parse(obj)
        /**
         * 把对应 JSON 解析为领域模型；为 null 时返回 null。
         */
        fun parse(obj: JSONObject?): ReadToday? = obj?.let {
            // Missing claimed or daily_limit fields read as 0. Only a null object gives a null
            // result.
            with(JsonFields) {
                ReadToday(
                    it.optIntOrDefault("claimed", 0),
                    it.optIntOrDefault("daily_limit", 0),
                )
            }
        }
    }
}
