/*
 * Reads the outcome of a WeChat binding request: the binding state, whether the account was
 * switched, and an optional replacement session.
 */
package app.model

import org.json.JSONObject

data class WechatBindResult(
    val binding: WechatBinding,
    val accountSwitched: Boolean,
    val session: AppSession?
) {
    companion object {
        fun fromJson(obj: JSONObject?): WechatBindResult {
            val sessionJson = JsonFields.optJSONObject(obj, "session")
            // A parsed session is kept only when both its access token and its user's avatar URL
            // are non-blank. Otherwise session is null even though the JSON carried one.
            val session = sessionJson?.let { AppSession.fromJson(it) }?.takeIf { restored ->
                !restored.accessToken.isNullOrBlank() && !restored.user.avatarUrl.isNullOrBlank()
            }
            return WechatBindResult(
                binding = WechatBinding.fromJson(obj),
                accountSwitched = JsonFields.optBooleanOrDefault(obj, "account_switched", false),
                session = session
            )
        }
    }

    val isAccountSwitched: Boolean get() = accountSwitched
}
