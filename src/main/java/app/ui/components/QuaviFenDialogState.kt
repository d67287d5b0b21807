package app.ui.components

import app.auth.WatchRecord
import app.quavifen.RewardLedgerEntry

/**
 * Data class, so make changes with copy() to keep the other fields intact.
 */
data class QuaviFenDialogState(
    val result: RewardLedgerEntry?,
    val message: String,
    val next: String,
    val playable: Boolean,
    val busy: Boolean,
    val dailyDone: Boolean,
    val error: String?,
    val records: List<WatchRecord>,
    val historyError: String?,
    val hasMore: Boolean,
    val loadingMore: Boolean,
    val todayIncome: Int?,
    val loadingHistory: Boolean,
)
