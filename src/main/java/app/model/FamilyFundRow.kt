/*
 * Parses one family fund ledger entry from JSON, and the companion's parse and the shared Parser
 * give the same result.
 */
package app.model

import app.model.JsonHelper.optNonBlankString
import app.model.JsonHelper.optIntOrDefault
import org.json.JSONObject

/** 家庭基金流水中的一行。 */
data class FamilyFundRow(
    val id: String,
    val kind: String,
    val kindLabel: String,
    val amount: Int,
    val balanceAfter: Int,
    val nickname: String?,
    val remark: String?,
    val createdAt: String?,
) {
    class Parser {
        /**
         * id, kind and kindLabel use plain optString, which returns an empty string when a key is
         * missing. nickname, remark and createdAt are null when absent or blank, and both amounts
         * default to 0.
         */
        fun parse(json: JSONObject): FamilyFundRow = FamilyFundRow(
            id = json.optString("id"),
            kind = json.optString("kind"),
            kindLabel = json.optString("kind_label"),
            amount = json.optIntOrDefault("amount", 0),
            balanceAfter = json.optIntOrDefault("balance_after", 0),
            nickname = json.optNonBlankString("nickname"),
            remark = json.optNonBlankString("remark"),
            createdAt = json.optNonBlankString("created_at"),
        )
    }

    companion object {
        fun parse(json: JSONObject): FamilyFundRow = parser.parse(json)
        val parser = Parser()
    }
}
