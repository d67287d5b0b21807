/*
 * Maps a possibly null JSON response for a family fund action into a result whose fields all fall
 * back to defaults.
 */
package app.model

import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optBooleanOrDefault
import org.json.JSONObject

/**
 * 家庭基金操作的结果；[kind] 为 `skipped` 时 [isSkipped] 为真。
 */
data class FamilyFundActionResult(
    val kind: String,
    val amount: Int,
    val already: Boolean,
) {
    val isSkipped: Boolean get() = kind == "skipped"

    class Parser {
        /**
         * A null object yields kind "", amount 0 and already false, so isSkipped is false in that
         * case.
         */
        fun parse(json: JSONObject?): FamilyFundActionResult = FamilyFundActionResult(
            kind = json?.optString("kind", "").orEmpty(),
            amount = json?.optIntOrDefault("amount", 0) ?: 0,
            already = json?.optBooleanOrDefault("already", false) ?: false,
        )
    }

    companion object {
        fun parse(json: JSONObject?): FamilyFundActionResult = parser.parse(json)
        val parser = Parser()
    }
}
