/*
 * Gathers the client configuration response. fromJson reads server_time, an agreements list, and
 * the features, wechat and platform sub-objects through JsonFields helpers, while the UI style
 * comes from the caller rather than the JSON. filterUnagreed keeps an agreement when the value
 * stored under its code differs from its consentKey. For example, with agreed = {privacy: v2}, a
 * privacy agreement with consentKey v2 is dropped, one with v3 is kept, and one whose code is
 * absent sees null and is kept unless its key is null.
 */
package app.model

import org.json.JSONObject

/**
 * 客户端配置聚合响应。
 */
class ClientConfig(
    val serverTime: String?,
    val agreements: List<AgreementBrief>,
    val features: ClientFeatures,
    val wechat: WechatClientConfig,
    val platform: Platform,
    val ui: BrandStyle = BrandStyle.defaultStyle(),
) {
    /** 返回 [agreed] 中记录值与当前不符、仍需同意的协议。 */
    fun filterUnagreed(agreed: Map<String, String?>): List<AgreementBrief> =
        agreements.filter { agreed[it.code] != it.consentKey }

    /**
     * All six fields are compared, including ui, so two configs parsed from the same JSON differ
     * when they are given different styles.
     */
    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            other !is ClientConfig -> false
            serverTime != other.serverTime -> false
            agreements != other.agreements -> false
            features != other.features -> false
            wechat != other.wechat -> false
            platform != other.platform -> false
            ui != other.ui -> false
            else -> true
        }

    /**
     * A null serverTime contributes 0, and then each later field is folded in with multiplier 31.
     */
    override fun hashCode(): Int =
        (
            (
                (
                    ((serverTime?.hashCode() ?: 0) * 31 + agreements.hashCode()) * 31 +
                        features.hashCode()
                ) * 31 +
                    wechat.hashCode()
            ) *
                31 +
                platform.hashCode()
        ) * 31 + ui.hashCode()

    override fun toString(): String =
        "ClientConfig(serverTime=$serverTime, agreements=$agreements, " +
            "features=$features, wechat=$wechat, platform=$platform, ui=$ui)"

    companion object {
        fun parse(json: JSONObject?, ui: BrandStyle): ClientConfig = fromJson(json, ui)
        fun fromJson(
            json: JSONObject?,
            ui: BrandStyle,
        ): ClientConfig =
            ClientConfig(
                serverTime = JsonFields.optNonBlankString(json, "server_time"),
                agreements = JsonFields.optJsonObjectList(json, "agreements").map { AgreementBrief.fromJson(it) },
                features = ClientFeatures.parse(JsonFields.optJSONObject(json, "features")),
                wechat = WechatClientConfig.fromJson(JsonFields.optJSONObject(json, "wechat")),
                platform = Platform.fromJson(JsonFields.optJSONObject(json, "platform")),
                ui = ui,
            )
    }
}
