/*
 * Holds one watch record's fields as an immutable data class.
 */
package app.auth

data class WatchRecord(
    val id: String,
    val createdAt: String,
    val completed: Boolean,
    val status: String,
    val walletAmount: Int,
    val transactionId: String?,
    val legacy: Boolean,
) {
    /**
     * Gives the same value as createdAt.
     */
    val startedAt: String get() = createdAt
}
