/*
 * Models a shop exchange order parsed from JSON. It holds the product, quantity, coin cost,
 * optional address, status string and lifecycle timestamps. The derived properties compare status
 * against fixed upper-case codes. They use this to flag pending orders, decide whether receipt
 * confirmation is due and choose a display label.
 */
package app.model

import org.json.JSONObject

data class ShopOrder(
    val id: String,
    val orderNo: String,
    val product: ShopOrderProduct,
    val quantity: Int,
    val coinAmount: Int,
    val address: ShopAddress?,
    val status: String,
    val logisticsNo: String,
    val deliveryContent: String,
    val adminNote: String,
    val createdAt: String?,
    val confirmedAt: String?,
    val shippedAt: String?,
    val completedAt: String?,
    val refundedAt: String?,
) {
    val isPending: Boolean
        get() = status == "PENDING"

    /**
     * Only non-virtual goods wait for the buyer's confirmation. A SHIPPED order whose
     * product.isVirtual is true yields false.
     */
    val isAwaitingConfirm: Boolean
        get() = status == "SHIPPED" && !product.isVirtual

    /**
     * Any unlisted status code falls through to a generic in-progress label rather than failing.
     */
    val statusLabel: String
        get() = when (status) {
            "PENDING" -> "待确认"
            "CONFIRMED" -> "已确认"
            "SHIPPED" -> "已发货"
            "DONE" -> "已完成"
            "REFUNDED" -> "已退回"
            "CANCELED" -> "已取消"
            else -> "处理中"
        }

    companion object {
        fun fromJson(json: JSONObject): ShopOrder {
            return ShopOrder(
                id = JsonUtils.optStringValue(json, "id").orEmpty(),
                orderNo = JsonUtils.optStringValue(json, "order_no").orEmpty(),
                product = ShopOrderProduct.fromJson(JsonUtils.optJsonObject(json, "product")),
                quantity = JsonUtils.optIntOrDefault(json, "quantity", 1),
                coinAmount = JsonUtils.optIntOrDefault(json, "coin_amount", 0),
                address = JsonUtils.optJsonObject(json, "address")?.let { ShopAddress.fromJson(it) },
                status = JsonUtils.optStringValue(json, "status") ?: "PENDING",
                logisticsNo = JsonUtils.optStringValue(json, "logistics_no").orEmpty(),
                deliveryContent = JsonUtils.optStringValue(json, "delivery_content").orEmpty(),
                adminNote = JsonUtils.optStringValue(json, "admin_note").orEmpty(),
                createdAt = JsonUtils.optNonBlankString(json, "created_at"),
                confirmedAt = JsonUtils.optNonBlankString(json, "confirmed_at"),
                shippedAt = JsonUtils.optNonBlankString(json, "shipped_at"),
                completedAt = JsonUtils.optNonBlankString(json, "completed_at"),
                refundedAt = JsonUtils.optNonBlankString(json, "refunded_at")
            )
        }
    }
}
