/*
 * Describes one ad platform parsed from JSON. A missing code or name becomes an empty string, and
 * extra keeps the nested object unchanged.
 */
package app.model

import org.json.JSONObject

/** 广告平台 */
data class AdPlatform(
    val code: String,
    val name: String,
    val extra: JSONObject?,
) {
    companion object {
        fun parse(json: JSONObject): AdPlatform = AdPlatform(
            code = JsonUtils.optStringValue(json, "code").orEmpty(),
            name = JsonUtils.optStringValue(json, "name").orEmpty(),
            extra = JsonUtils.optJsonObject(json, "extra")
        )
    }
}
