/*
 * Turns an ad-reward status JSON object into an immutable value through the shared JsonHelper
 * readers, giving each field a fallback in place of throwing, so callers can pass a partial or
 * null object.
 */
package app.model

import org.json.JSONObject

data class AdRewardStatus(
    val eventId: String,
    val verified: Boolean,
    val processed: Boolean,
    val walletAmount: Int,
    val balance: Int?,
    val status: String,
    val transactionId: String?,
) {
    companion object {
        /**
         * The literals passed here are the fallbacks handed to JsonHelper: false for both flags, 0
         * for the wallet amount, "pending" for status and an empty event id; balance and
         * transaction id have none and stay nullable.
         */
        fun fromJson(json: JSONObject?): AdRewardStatus =
            AdRewardStatus(
                eventId = JsonHelper.optStringValue(json, "event_id") ?: "",
                verified = JsonHelper.optBooleanOrDefault(json, "verified", false),
                processed = JsonHelper.optBooleanOrDefault(json, "processed", false),
                walletAmount = JsonHelper.optIntOrDefault(json, "wallet_amount", 0),
                balance = JsonHelper.optInteger(json, "balance"),
                status = JsonHelper.optNonBlankString(json, "status") ?: "pending",
                transactionId = JsonHelper.optNonBlankString(json, "transaction_id"),
            )
    }
}
