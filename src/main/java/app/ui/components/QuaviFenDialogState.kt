/*
 * Holds an immutable snapshot of a dialog: a reward result, messages and busy flags, plus a paged
 * list of watch records and its loading state.
 */
package app.ui.components

import app.auth.WatchRecord
import app.quavifen.RewardLedgerEntry

data class QuaviFenDialogState(
    val result: RewardLedgerEntry?,
    val message: String,
    val next: String,
    val isPlayable: Boolean,
    val isBusy: Boolean,
    val isDailyLimitReached: Boolean,
    val error: String?,
    val records: List<WatchRecord>,
    val historyError: String?,
    val hasMore: Boolean,
    val isLoadingMore: Boolean,
    val todayIncome: Int?,
    val isUnlocking: Boolean,
)
