/*
 * Turns one JSON object into an immutable contribution record. The companion's parse delegates to
 * a shared Parser instance, so callers can use either one. A missing id becomes an empty string
 * and a missing amount becomes 0.
 */
package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optNonBlankString
import app.model.JsonHelper.optIntOrDefault
import org.json.JSONObject

/** 单条家庭贡献记录。 */
data class FamilyContribution(
    val id: String,
    val amount: Int,
    val createdAt: String?,
) {
    class Parser {
        fun parse(json: JSONObject): FamilyContribution = FamilyContribution(
            id = json.optStringValue("id").orEmpty(),
            amount = json.optIntOrDefault("amount", 0),
            createdAt = json.optNonBlankString("created_at"),
        )
    }

    companion object {
        fun parse(json: JSONObject): FamilyContribution = parser.parse(json)
        val parser = Parser()
    }
}
