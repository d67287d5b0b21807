/*
 * Turns a server JSON object into an immutable enrollment receipt through the companion factory.
 */
package app.model

import org.json.JSONObject

data class EnrollmentReceipt(
    val receiptId: String,
    val verified: Boolean,
    val createdAt: String?,
) {
    companion object {
        /**
         * verified is true only when result is exactly "success". A null receipt_id lookup becomes
         * an empty string.
         */
        fun fromJson(json: JSONObject): EnrollmentReceipt {
            return EnrollmentReceipt(
                receiptId = JsonUtils.optStringValue(json, "receipt_id").orEmpty(),
                verified = json.optString("result") == "success",
                createdAt = JsonUtils.optNonBlankString(json, "created_at")
            )
        }
    }
}
