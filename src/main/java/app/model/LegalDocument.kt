/*
 * Builds a legal document record from JSON, with parse simply forwarding to fromJson. Every text
 * field except the update time becomes an empty string when its lookup yields null.
 */
package app.model

import org.json.JSONObject

data class LegalDocument(
    val code: String,
    val title: String,
    val version: String,
    val body: String,
    val updatedAt: String?,
    val consentKey: String
) {
    companion object {
        fun parse(json: JSONObject): LegalDocument = fromJson(json)
        fun fromJson(json: JSONObject): LegalDocument {
            // updatedAt is the only nullable field, read through the non-blank lookup instead of
            // being defaulted to an empty string.
            return LegalDocument(
                code = JsonFields.optStringValue(json, "code").orEmpty(),
                title = JsonFields.optStringValue(json, "title").orEmpty(),
                version = JsonFields.optStringValue(json, "version").orEmpty(),
                body = JsonFields.optStringValue(json, "body").orEmpty(),
                updatedAt = JsonFields.optNonBlankString(json, "updated_at"),
                consentKey = JsonFields.optStringValue(json, "consent_key").orEmpty()
            )
        }
    }
}
