package app.reader

import app.model.AdSlot
import app.model.AdStrategy
import app.model.ReadingCategory
import app.model.ReadingEntry
import app.model.WalletSummary

/**
 * Starts in the loading state with nothing loaded yet, on page 1, sorted by published date, newest
 * first.
 */
data class ReadingState(
    val loading: Boolean = true,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val entries: List<ReadingEntry> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val categories: List<ReadingCategory> = emptyList(),
    val categoriesError: String? = null,
    val filterKeys: Set<String> = emptySet(),
    val selectedCategoryId: String? = null,
    val sort: String = "published",
    val direction: String = "desc",
    val wallet: WalletSummary = WalletSummary.EMPTY,
    val nativeSlots: List<AdSlot> = emptyList(),
    val adStrategy: AdStrategy = AdStrategy(0, 0, emptyList()),
    val error: String? = null,
    val message: String? = null,
    val walletError: String? = null,
)

// The names the screen reads these flags by.
val ReadingState.isLoading: Boolean get() = loading
val ReadingState.isRefreshing: Boolean get() = refreshing
val ReadingState.isHasMore: Boolean get() = hasMore
val ReadingState.isLoadingMore: Boolean get() = loadingMore
