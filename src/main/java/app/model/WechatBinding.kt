/*
 * Describes the WeChat account bound to the user, read from a possibly null JSON object with false
 * for the flag and null text fields when lookups give nothing.
 */
package app.model

import org.json.JSONObject

data class WechatBinding(
    val bound: Boolean,
    val nickname: String?,
    val avatarUrl: String?,
    val boundAt: String?
) {
    companion object {
        /**
         * A single shared instance returned by empty(), so every caller gets the same unbound
         * value. As a data class, it also equals any other unbound instance whose fields are all
         * null.
         */
        private val EMPTY = WechatBinding(
            bound = false,
            nickname = null,
            avatarUrl = null,
            boundAt = null
        )

        fun fromJson(json: JSONObject?): WechatBinding {
            return WechatBinding(
                bound = JsonFields.optBooleanOrDefault(json, "bound", false),
                nickname = JsonFields.optNonBlankString(json, "nickname"),
                avatarUrl = JsonFields.optNonBlankString(json, "avatar_url"),
                boundAt = JsonFields.optNonBlankString(json, "bound_at")
            )
        }

        fun empty(): WechatBinding = EMPTY
    }

    val isBound: Boolean get() = bound
}
