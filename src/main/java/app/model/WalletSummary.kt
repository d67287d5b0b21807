/*
 * Holds wallet amounts parsed from a possibly null JSON object, with 0 passed as every default.
 * EMPTY supplies an all-zero instance without parsing.
 */
package app.model

import app.model.JsonHelper.optIntOrDefault
import org.json.JSONObject

data class WalletSummary(
    val balance: Int,
    val locked: Int,
    val todayEarned: Int = 0,
) {
    companion object {
        val EMPTY = WalletSummary(balance = 0, locked = 0, todayEarned = 0)

        fun fromJson(json: JSONObject?) = WalletSummary(
            balance = json.optIntOrDefault("balance", 0),
            locked = json.optIntOrDefault("locked", 0),
            todayEarned = json.optIntOrDefault("today_earned", 0),
        )
    }
}
