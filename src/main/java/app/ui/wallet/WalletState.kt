/*
 * Immutable wallet summary state; defaults start loading, with NoteData.EMPTY and no error.
 */
package app.ui.wallet

import app.model.NoteData

data class WalletState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loaded: Boolean = false,
    val summary: NoteData = NoteData.EMPTY,
    val error: String? = null,
)
