/*
 * Turns one coupon activity JSON object into an immutable value with no null text fields, because
 * each string lookup passes through orEmpty. A blank category becomes "other" and a blank label
 * becomes "其他", so grouping code always has a key. Flags fall back to false and ratioBp falls back
 * to 0. The computed properties at the end are read-only aliases over the same fields.
 */
package app.model

import org.json.JSONObject

/** 优惠券活动列表项；时间保持服务端展示文本。 */
data class CouponActivity(
    val id: String,
    val title: String,
    val platform: String,
    val description: String,
    val conditions: String,
    val endsAt: String,
    val rewardEnabled: Boolean,
    val ratioBp: Int,
    val canClaim: Boolean,
    val imageUrl: String,
    val category: String,
    val categoryLabel: String,
) {
    companion object {
        /**
         * Alias that delegates to fromJson, so both entry points give identical results for the
         * same input.
         */
        fun from(obj: JSONObject?): CouponActivity = fromJson(obj)
        /** 从单个活动 JSON 对象解析；字段缺失给安全默认值 */
        fun fromJson(obj: JSONObject?): CouponActivity = CouponActivity(
            id = JsonUtils.optStringValue(obj, "id").orEmpty(),
            title = JsonUtils.optStringValue(obj, "title").orEmpty(),
            platform = JsonUtils.optStringValue(obj, "platform").orEmpty(),
            description = JsonUtils.optStringValue(obj, "description").orEmpty(),
            conditions = JsonUtils.optStringValue(obj, "conditions").orEmpty(),
            endsAt = JsonUtils.optStringValue(obj, "ends_at").orEmpty(),
            rewardEnabled = JsonUtils.optBooleanOrDefault(obj, "reward_enabled", false),
            ratioBp = JsonUtils.optIntOrDefault(obj, "ratio_bp", 0),
            canClaim = JsonUtils.optBooleanOrDefault(obj, "can_claim", false),
            imageUrl = JsonUtils.optStringValue(obj, "image_url").orEmpty(),
            category = JsonUtils.optStringValue(obj, "category").orEmpty().ifBlank { "other" },
            categoryLabel = JsonUtils.optStringValue(obj, "category_label").orEmpty().ifBlank { "其他" },
        )
    }

    /**
     * These three getters are alternate names for rewardEnabled, ratioBp and canClaim; they store
     * nothing and always match those fields.
     */
    val rebateEnabled: Boolean get() = rewardEnabled
    val rebateRate: Int get() = ratioBp
    val available: Boolean get() = canClaim
}
