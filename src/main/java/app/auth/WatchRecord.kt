package app.auth

/**
 * startedAt and status stay raw strings and are not parsed here.
 */
data class WatchRecord(
    val id: String,
    val startedAt: String,
    val completed: Boolean,
    val status: String,
    val walletAmount: Int,
    val transactionId: String?,
    val legacy: Boolean,
)
