/*
 * Represents real-name verification status read from a possibly null JSON object, keeping only
 * masked name and ID values.
 */
package app.model

import app.model.JsonHelper.optBooleanOrDefault
import app.model.JsonHelper.optNonBlankString
import org.json.JSONObject

/**
 * The defaults describe an unverified user, so MeRealName() needs no JSON.
 */
data class MeRealName(
    val verified: Boolean = false,
    val nameMasked: String? = null,
    val idCardMasked: String? = null,
    val verifiedAt: String? = null
) {
    companion object {
        /**
         * Delegates to parse.
         */
        fun from(d: JSONObject?): MeRealName = parse(d)
        fun parse(d: JSONObject?): MeRealName = MeRealName(
            verified = d.optBooleanOrDefault("verified", false),
            nameMasked = d.optNonBlankString("name_masked"),
            idCardMasked = d.optNonBlankString("id_card_masked"),
            verifiedAt = d.optNonBlankString("verified_at")
        )
    }
}
