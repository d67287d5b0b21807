/*
 * Holds the site name and support contact fields read from JSON, with every field trimmed and
 * defaulting to an empty string. Several companion aliases all lead to fromJson or to one shared
 * default instance. hasContact tells callers whether any contact channel is filled in.
 */
package app.model

import org.json.JSONObject

data class PlatformInfo(
    val siteName: String = "",
    val supportWechat: String = "",
    val supportPhone: String = "",
    val supportWechatQrUrl: String = "",
    val supportQqGroupNumber: String = "",
    val supportQqGroupUrl: String = "",
) {
    /**
     * The site name is left out; whitespace-only fields count as empty, though fromJson already
     * trims them.
     */
    fun hasContact(): Boolean = supportWechat.isNotBlank()
            || supportPhone.isNotBlank()
            || supportWechatQrUrl.isNotBlank()
            || supportQqGroupNumber.isNotBlank()
            || supportQqGroupUrl.isNotBlank()

    companion object {
        // Returns the companion itself, so parser.fromJson is the same call as
        // PlatformInfo.fromJson.
        val parser: Companion get() = this
        fun from(json: JSONObject?): PlatformInfo = fromJson(json)
        fun parse(json: JSONObject?): PlatformInfo = fromJson(json)
        fun empty(): PlatformInfo = getDefault()
        fun defaultValue(): PlatformInfo = getDefault()
        // A single all-empty instance handed out by every default accessor; as a data class it
        // equals any newly built PlatformInfo().
        private val DEFAULT: PlatformInfo = PlatformInfo()

        // A null object returns the shared default. Otherwise each missing field becomes ""
        // through orEmpty and is trimmed, so " 123 " is stored as "123".
        fun fromJson(json: JSONObject?): PlatformInfo =
            if (json == null) {
                getDefault()
            } else {
                PlatformInfo(
                    siteName = JsonHelper.optStringValue(json, "site_name").orEmpty().trim(),
                    supportWechat = JsonHelper.optStringValue(json, "support_wechat").orEmpty().trim(),
                    supportPhone = JsonHelper.optStringValue(json, "support_phone").orEmpty().trim(),
                    supportWechatQrUrl = JsonHelper.optStringValue(json, "support_wechat_qr_url").orEmpty().trim(),
                    supportQqGroupNumber = JsonHelper.optStringValue(json, "support_qq_group_number").orEmpty().trim(),
                    supportQqGroupUrl = JsonHelper.optStringValue(json, "support_qq_group_url").orEmpty().trim(),
                )
            }

        fun getDefault(): PlatformInfo = DEFAULT
    }
}
