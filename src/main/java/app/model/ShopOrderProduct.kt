/*
 * Maps one product line of a shop order from a possibly null JSON object, using a placeholder
 * title, zero coin price and the "PHYSICAL" type when lookups give nothing.
 */
package app.model

import org.json.JSONObject

data class ShopOrderProduct(
    val id: String?,
    val title: String,
    val cover: String?,
    val coinPrice: Int,
    val productType: String
) {
    /**
     * Only the exact, case-sensitive string "VIRTUAL" yields true, so the "PHYSICAL" fallback and
     * any unknown type yield false.
     */
    val isVirtual: Boolean
        get() = productType == "VIRTUAL"

    companion object {
        fun fromJson(obj: JSONObject?): ShopOrderProduct {
            return ShopOrderProduct(
                id = JsonFields.optNonBlankString(obj, "id"),
                title = JsonFields.optNonBlankString(obj, "title") ?: "商品",
                cover = JsonFields.optNonBlankString(obj, "cover"),
                coinPrice = JsonFields.optIntOrDefault(obj, "coin_price", 0),
                productType = JsonFields.optStringValue(obj, "product_type") ?: "PHYSICAL"
            )
        }
    }
}
