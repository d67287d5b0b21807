/*
 * Holds three channel rates in basis points and converts them to and from JSON using the same
 * snake_case keys. fromJson passes 0 as the default for each key, and equality and hashing cover
 * all three fields.
 */
package app.model

/**
 * 渠道费率，单位为基点（bp）。
 */
class ChannelRates(
    val adRateBp: Int = 0,
    val taskRateBp: Int = 0,
    val marketingRateBp: Int = 0,
) {
    /**
     * This writes exactly the keys that fromJson reads, so its output can be parsed back by the
     * companion.
     */
    fun toJson(): org.json.JSONObject =
        org.json.JSONObject()
            .put("ad_rate_bp", adRateBp)
            .put("task_rate_bp", taskRateBp)
            .put("marketing_rate_bp", marketingRateBp)

    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            other !is ChannelRates -> false
            adRateBp != other.adRateBp -> false
            taskRateBp != other.taskRateBp -> false
            marketingRateBp != other.marketingRateBp -> false
            else -> true
        }

    /**
     * The fields are folded in the order ad, task, marketing with multiplier 31, which matches
     * equals, so equal rates give equal hashes.
     */
    override fun hashCode(): Int = (adRateBp.hashCode() * 31 + taskRateBp.hashCode()) * 31 + marketingRateBp.hashCode()

    override fun toString(): String = "ChannelRates(ad=$adRateBp, task=$taskRateBp, marketing=$marketingRateBp)"

    companion object {
        /**
         * parse only forwards to fromJson.
         */
        fun parse(json: org.json.JSONObject?): ChannelRates = fromJson(json)
        fun fromJson(json: org.json.JSONObject?): ChannelRates =
            ChannelRates(
                adRateBp = JsonFields.optIntOrDefault(json, "ad_rate_bp", 0),
                taskRateBp = JsonFields.optIntOrDefault(json, "task_rate_bp", 0),
                marketingRateBp = JsonFields.optIntOrDefault(json, "marketing_rate_bp", 0),
            )
    }
}
