/*
 * Holds a reading-reward state. The enabled and claimed flags are private behind accessor methods.
 * isClaimable combines them with the presence of a read token.
 */
package app.model

import org.json.JSONObject

/** 阅读奖励状态。 */
data class ReadReward(
    private val enabled: Boolean,
    private val claimed: Boolean,
    val remainSec: Int,
    /** null 时暂不可领取。 */
    val readToken: String?,
    val minStaySec: Int,
) {
    fun isEnabled(): Boolean = enabled
    fun isClaimed(): Boolean = claimed
    /**
     * All three must hold: for example, enabled=true and claimed=false with a null or blank
     * readToken still gives false.
     */
    fun isClaimable(): Boolean = enabled && !claimed && !readToken.isNullOrBlank()

    companion object {
        fun parse(obj: JSONObject?): ReadReward = fromJson(obj)
        // Shared all-off value, with both flags false, zero seconds and no token, so it is never
        // claimable.
        val EMPTY: ReadReward = ReadReward(false, false, 0, null, 0)

        /** 从 JSON 对象解析；为 null 时返回 EMPTY。 */
        fun fromJson(obj: JSONObject?): ReadReward {
            // A null object short-circuits to EMPTY rather than building a new instance from
            // defaults.
            if (obj == null) return EMPTY
            return ReadReward(
                enabled = JsonUtils.optBooleanOrDefault(obj, "enabled", false),
                claimed = JsonUtils.optBooleanOrDefault(obj, "claimed", false),
                remainSec = JsonUtils.optIntOrDefault(obj, "remain_sec", 0),
                readToken = JsonUtils.optNonBlankString(obj, "read_token"),
                minStaySec = JsonUtils.optIntOrDefault(obj, "min_stay_sec", 0),
            )
        }
    }
}
