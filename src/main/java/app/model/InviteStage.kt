/*
 * Holds one stage of an invite reward ladder parsed from JSON. It adds helpers for a progress bar,
 * a condition caption and an unlocked check. Numeric fields are parsed with 0 as their default and
 * strings with empty text, and the trailing properties expose the same data under alternate names.
 */
package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optIntOrDefault
import app.config.AppConfig
import org.json.JSONObject

data class InviteStage(
    val stageNo: Int,
    val conditionType: String,
    val threshold: Int,
    val amount: Int,
    val progress: Int,
    val status: String,
) {
    /**
     * The ratio is clamped to 0..1, so progress 150 against threshold 100 gives 1.0. A threshold
     * of 0 or less returns 0 instead of dividing.
     */
    fun getProgressRatio(): Float =
        if (threshold > 0) (progress.toFloat() / threshold.toFloat()).coerceIn(0f, 1f) else 0f

    /**
     * Unknown or empty condition types get a generic caption. Two captions append the configured
     * brand name, which is read on each call.
     */
    fun describeCondition(): String = when (conditionType) {
        "EARNING_TOTAL" -> "好友累计入账${AppConfig.instance.brandName}"
        "TASK_COUNT" -> "好友完成任务"
        "INVITE_COUNT" -> "我累计邀请人数"
        "ACTIVE_DAYS" -> "好友活跃天数"
        "AD_REVENUE" -> "好友广告奖励${AppConfig.instance.brandName}"
        else -> "解锁条件"
    }

    /**
     * Only the all-uppercase or all-lowercase spelling counts as unlocked.
     */
    fun isUnlocked(): Boolean = status == "UNLOCKED" || status == "unlocked"

    companion object {
        fun parse(json: JSONObject): InviteStage = fromJson(json)
        fun fromJson(json: JSONObject) = InviteStage(
            stageNo = json.optIntOrDefault("stage_no", 0),
            conditionType = json.optStringValue("condition_type").orEmpty(),
            threshold = json.optIntOrDefault("threshold", 0),
            amount = json.optIntOrDefault("amount", 0),
            progress = json.optIntOrDefault("progress", 0),
            status = json.optStringValue("status").orEmpty(),
        )
    }

    // The same fields under the names the invite screens read.
    val type: String get() = conditionType
    val target: Int get() = threshold
    val title: String get() = describeCondition()
    /**
     * The JvmName stops this getter clashing with the getProgressRatio() function on the JVM.
     */
    @get:JvmName("progressRatioValue")
    val progressRatio: Float get() = getProgressRatio()
}
