package app.model

import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optBooleanOrDefault
import app.model.JsonHelper.optStringList
import org.json.JSONObject

/**
 * 广告策略。
 *
 * @property dailyIpuCap 提供的每日 ipu cap 数值。
 * @property newUserDays 提供的 new user days 数值。
 * @property newUserBlockTypes 提供的 new user block types 字符串列表。
 * @property rewardFabEnabled 标记是否启用reward fab；为 true 表示启用。
 */
data class AdStrategy(
    val dailyIpuCap: Int,
    val newUserDays: Int,
    val newUserBlockTypes: List<String>,
    val rewardFabEnabled: Boolean = true,
) {
    companion object {
        /**
         * 把对应 JSON 解析为领域模型。
         */
        fun parse(obj: JSONObject?): AdStrategy {
            with(JsonFields) {
                // Missing fields fall back to 0 for the cap and the day count and to true for
                // reward_fab_enabled, the same default as the constructor.
                return AdStrategy(
                    obj.optIntOrDefault("daily_ipu_cap", 0),
                    obj.optIntOrDefault("new_user_days", 0),
                    obj.optStringList("new_user_block_types"),
                    obj.optBooleanOrDefault("reward_fab_enabled", true),
                )
            }
        }
    }
}
