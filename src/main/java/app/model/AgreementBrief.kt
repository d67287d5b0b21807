/*
 * Builds an AgreementBrief from a JSON object. It reads four string fields, and any lookup that
 * returns null becomes an empty string, so every property is non-null.
 */
package app.model

import org.json.JSONObject

data class AgreementBrief(
    val code: String,
    val title: String,
    val version: String,
    val consentKey: String,
) {
    companion object AgreementBriefParser {
        /**
         * Alias that forwards straight to parse.
         */
        fun fromJson(json: JSONObject): AgreementBrief = parse(json)
        fun parse(json: JSONObject): AgreementBrief {
            val code = JsonFields.optStringValue(json, "code").orEmpty()
            val title = JsonFields.optStringValue(json, "title").orEmpty()
            val version = JsonFields.optStringValue(json, "version").orEmpty()
            val consentKey = JsonFields.optStringValue(json, "consent_key").orEmpty()
            return AgreementBrief(code, title, version, consentKey)
        }
    }
}
