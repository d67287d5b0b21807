/*
 * Wraps the code field of a JSON object that may be null, using an empty string when the lookup
 * returns null.
 */
package app.model

import org.json.JSONObject

data class InviteApplyResult(
    val code: String,
) {
    companion object InviteApplyResultParser {
        val parser: InviteApplyResultParser get() = this
        fun parse(json: JSONObject?): InviteApplyResult {
            return InviteApplyResult(JsonFields.optStringValue(json, "code").orEmpty())
        }
    }
}
