/*
 * Holds the reading page's whole UI state as one immutable value, which ReaderViewModel replaces
 * through copy on each change.
 */
package app.reader

import app.model.AdSlot
import app.model.AdStrategy
import app.model.ReadingEntry
import app.model.WalletSummary

/**
 * entries stays null until a list load succeeds, while an empty list marks a cleared or empty
 * list; page starts at 0, so the next-page fetch asks for page + 1.
 */
internal data class ReadingState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val entries: List<ReadingEntry>? = null,
    val total: Int = 0,
    val page: Int = 0,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val categories: List<String>? = null,
    val categoriesError: String? = null,
    val filterKeys: Set<String>? = null,
    val selectedCategoryId: String? = null,
    val sort: String? = null,
    val direction: String? = null,
    val wallet: WalletSummary? = null,
    val nativeSlots: List<AdSlot>? = null,
    val adStrategy: AdStrategy? = null,
    val error: String? = null,
    val walletError: String? = null,
)
