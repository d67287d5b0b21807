/*
 * Turns one catalog product's JSON into an immutable record. fromJson reads every field through
 * the JsonFields helpers and substitutes empty strings, zero numbers, false flags, empty lists, a
 * placeholder title or the "PHYSICAL" type where a lookup gives nothing. The derived properties
 * then read productType.
 */
package app.model

import org.json.JSONObject

data class ShopProduct(
    val id: String,
    val title: String,
    val cover: String?,
    val images: List<String>,
    val description: String,
    val detail: String,
    val productType: String,
    val coinPrice: Int,
    val marketPrice: Int,
    val blockedProvinces: List<String>,
    val stock: Int,
    val salesCount: Int,
    val recommended: Boolean,
    val soldOut: Boolean
) {
    val isVirtual: Boolean
        get() = productType == "VIRTUAL"

    /**
     * Any type other than "VIRTUAL" gets the physical label, so an unrecognised type string is
     * shown as physical.
     */
    val productTypeLabel: String
        get() = if (isVirtual) "虚拟" else "实物"

    companion object {
        fun fromJson(json: JSONObject): ShopProduct {
            return ShopProduct(
                id = JsonFields.optStringValue(json, "id").orEmpty(),
                title = JsonFields.optNonBlankString(json, "title") ?: "商品",
                cover = JsonFields.optNonBlankString(json, "cover"),
                images = JsonFields.optStringList(json, "images"),
                description = JsonFields.optStringValue(json, "description").orEmpty(),
                detail = JsonFields.optStringValue(json, "detail").orEmpty(),
                productType = JsonFields.optStringValue(json, "product_type") ?: "PHYSICAL",
                coinPrice = JsonFields.optIntOrDefault(json, "coin_price", 0),
                marketPrice = JsonFields.optIntOrDefault(json, "market_price", 0),
                blockedProvinces = JsonFields.optStringList(json, "blocked_provinces"),
                stock = JsonFields.optIntOrDefault(json, "stock", 0),
                salesCount = JsonFields.optIntOrDefault(json, "sales_count", 0),
                recommended = JsonFields.optBooleanOrDefault(json, "recommended", false),
                soldOut = JsonFields.optBooleanOrDefault(json, "sold_out", false)
            )
        }
    }

}
