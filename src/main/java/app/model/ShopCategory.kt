/*
 * Parses a shop category from JSON. A missing or blank name is replaced by a fixed placeholder
 * label, a blank icon becomes null, and sort falls back to 0.
 */
package app.model

import app.model.JsonHelper.optStringValue
import app.model.JsonHelper.optNonBlankString
import app.model.JsonHelper.optIntOrDefault
import org.json.JSONObject

data class ShopCategory(
    val id: String,
    val name: String,
    val icon: String?,
    val sort: Int,
) {
    companion object {
        fun fromJson(json: JSONObject) = ShopCategory(
            id = json.optStringValue("id").orEmpty(),
            name = json.optNonBlankString("name") ?: "未命名分类",
            icon = json.optNonBlankString("icon"),
            sort = json.optIntOrDefault("sort", 0),
        )
    }
}
