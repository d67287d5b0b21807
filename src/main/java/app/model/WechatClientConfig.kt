/*
 * Reads the WeChat OAuth client settings from JSON. When the data is absent it falls back to mock
 * mode with snsapi_userinfo scope and OAuth disabled. Parser.defaultConfig and the companion's
 * default property both return the same DEFAULT instance.
 */
package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optBooleanOrDefault
import org.json.JSONObject

data class WechatClientConfig(
    val oauthMode: String,
    val oauthScope: String,
    val oauthEnabled: Boolean,
) {
    val isMock: Boolean get() = oauthMode == "mock"

    class Parser {
        fun parse(json: JSONObject?): WechatClientConfig {
            if (json == null) return defaultConfig()
            // A blank or missing mode or scope gets the same value as DEFAULT. An empty object
            // therefore parses equal to DEFAULT, and isMock is then true.
            val mode = json.optStringValue("oauth_mode").orEmpty().ifBlank { "mock" }
            val scope = json.optStringValue("oauth_scope").orEmpty().ifBlank { "snsapi_userinfo" }
            val enabled = json.optBooleanOrDefault("oauth_enabled", false)
            return WechatClientConfig(
                oauthMode = mode,
                oauthScope = scope,
                oauthEnabled = enabled,
            )
        }

        fun defaultConfig(): WechatClientConfig = WechatClientConfig.default
    }

    companion object {
        fun fromJson(json: JSONObject?): WechatClientConfig = parser.parse(json)
        val DEFAULT = WechatClientConfig(
            oauthMode = "mock",
            oauthScope = "snsapi_userinfo",
            oauthEnabled = false,
        )

        val default: WechatClientConfig get() = DEFAULT

        val parser = Parser()
    }
}
