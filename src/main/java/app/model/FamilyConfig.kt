/*
 * Holds family-size settings and an income ratio in basis points, read from JSON with each integer
 * fetched under its snake_case key and 0 passed as the default.
 */
package app.model

import org.json.JSONObject

data class FamilyConfig(
    val formSize: Int,
    val maxSize: Int,
    val incomeRatioBp: Int
) {
    companion object {
        fun parse(obj: JSONObject?): FamilyConfig = fromJson(obj)
        fun fromJson(obj: JSONObject?): FamilyConfig {
            return FamilyConfig(
                formSize = JsonFields.optIntOrDefault(obj, "form_size", 0),
                maxSize = JsonFields.optIntOrDefault(obj, "max_size", 0),
                incomeRatioBp = JsonFields.optIntOrDefault(obj, "income_ratio_bp", 0)
            )
        }
    }

    /**
     * Integer division is used when the value is a whole percent, so 3000 gives "30%", while 1250
     * leaves a remainder and gives "12.5%" through double division.
     */
    val formatIncomeRatio: String
        get() = if (incomeRatioBp % 100 == 0) "${incomeRatioBp / 100}%" else "${incomeRatioBp / 100.0}%"
}
