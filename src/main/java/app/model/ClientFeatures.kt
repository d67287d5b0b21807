/*
 * Client feature switches read from a JSON object, with fixed all-off and all-on presets. Every
 * flag is parsed with false as its default, so a missing key leaves that feature off. The
 * is-prefixed getters only mirror five of the seven constructor flags. contentReadRewardEnabled
 * and versionGateEnabled have no such getter and are read directly.
 */
package app.model

import org.json.JSONObject

/** 客户端功能开关 */
data class ClientFeatures(
    val inviteEnabled: Boolean,
    val contentReadRewardEnabled: Boolean,
    val versionGateEnabled: Boolean,
    val shopEnabled: Boolean,
    val familyEnabled: Boolean,
    val feedbackEnabled: Boolean,
    val couponEnabled: Boolean,
) {
    /**
     * Each alias returns exactly the value of its matching field.
     */
    val isInviteEnabled: Boolean get() = inviteEnabled
    val isShopEnabled: Boolean get() = shopEnabled
    val isFamilyEnabled: Boolean get() = familyEnabled
    val isFeedbackEnabled: Boolean get() = feedbackEnabled
    val isCouponEnabled: Boolean get() = couponEnabled

    companion object {
        /**
         * from is only an alias that forwards to parse.
         */
        fun from(json: JSONObject?): ClientFeatures = parse(json)
        fun parse(json: JSONObject?): ClientFeatures = ClientFeatures(
            inviteEnabled = JsonUtils.optBooleanOrDefault(json, "invite_enabled", false),
            contentReadRewardEnabled = JsonUtils.optBooleanOrDefault(json, "content_read_reward_enabled", false),
            versionGateEnabled = JsonUtils.optBooleanOrDefault(json, "version_gate_enabled", false),
            shopEnabled = JsonUtils.optBooleanOrDefault(json, "shop_enabled", false),
            familyEnabled = JsonUtils.optBooleanOrDefault(json, "family_enabled", false),
            feedbackEnabled = JsonUtils.optBooleanOrDefault(json, "feedback_enabled", false),
            couponEnabled = JsonUtils.optBooleanOrDefault(json, "coupon_enabled", false),
        )

        /**
         * All-off preset, with every flag set to the same value parse uses as its default.
         */
        val DISABLED: ClientFeatures = ClientFeatures(
            inviteEnabled = false,
            contentReadRewardEnabled = false,
            versionGateEnabled = false,
            shopEnabled = false,
            familyEnabled = false,
            feedbackEnabled = false,
            couponEnabled = false,
        )
        /**
         * All-on preset, setting every one of the seven flags to true.
         */
        val ALL_ENABLED = ClientFeatures(
            inviteEnabled = true,
            contentReadRewardEnabled = true,
            versionGateEnabled = true,
            shopEnabled = true,
            familyEnabled = true,
            feedbackEnabled = true,
            couponEnabled = true,
        )
    }
}
