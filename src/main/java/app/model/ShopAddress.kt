/*
 * Parses a shipping address and composes a one-line full address. fullAddress joins province,
 * city, district and detail with no separator and drops blank parts. For example, "A", "", "C",
 * "D" gives "ACD".
 */
package app.model

import org.json.JSONObject

/** 收货地址 */
data class ShopAddress(
    val id: String,
    val receiver: String,
    val phone: String,
    val province: String,
    val city: String,
    val district: String,
    val detail: String,
    val isDefault: Boolean,
) {
    companion object {
        /**
         * Every text field defaults to an empty string rather than null, so a missing part simply
         * vanishes from fullAddress. is_default falls back to false.
         */
        fun fromJson(json: JSONObject): ShopAddress = ShopAddress(
            id = JsonFields.readString(json, "id").orEmpty(),
            receiver = JsonFields.readString(json, "receiver").orEmpty(),
            phone = JsonFields.readString(json, "phone").orEmpty(),
            province = JsonFields.readString(json, "province").orEmpty(),
            city = JsonFields.readString(json, "city").orEmpty(),
            district = JsonFields.readString(json, "district").orEmpty(),
            detail = JsonFields.readString(json, "detail").orEmpty(),
            isDefault = JsonFields.readBoolean(json, "is_default", false),
        )
    }

    /** 拼接完整地址（省市区 + 详细地址，跳过空白项） */
    val fullAddress: String
        get() = listOf(province, city, district, detail)
            .filter { it.isNotBlank() }
            .joinToString(separator = "")
}
