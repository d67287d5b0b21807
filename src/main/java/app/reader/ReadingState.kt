/*
 * Holds the reading screen's whole UI state as one immutable value, whose defaults describe the
 * screen before its first load. Type aliases give the catalog model types the names this state
 * uses. Extension members map flags, page settings, ad config and the repository's listing call
 * onto the names the screen and the view model call them by, each forwarding to the underlying
 * member without changing the value.
 */
package app.reader

import app.auth.ReadingRepository
import app.model.AdConfig
import app.model.AdSlot
import app.model.Page
import app.model.AdStrategy
import app.model.JsonWrapper
import app.model.ListSettings
import app.model.NoteData
import app.model.ReadingCategory
import app.model.ReadingEntry
import app.model.WalletSummary

/**
 * The defaults start the screen in loading with nothing loaded, on page 1, sorted by "published"
 * in "desc" direction, with no filter, category or errors; updates produce new instances rather
 * than mutating this one.
 */
data class ReadingState(
    val loading: Boolean = true,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val entries: List<CatalogItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val categories: List<CatalogCategory> = emptyList(),
    val categoriesError: String? = null,
    val filterKeys: Set<String> = emptySet(),
    val selectedCategoryId: String? = null,
    val sort: String = "published",
    val direction: String = "desc",
    val wallet: NoteData = NoteData.empty(),
    val nativeSlots: List<NativeAdSlot> = emptyList(),
    val adStrategy: AdStrategy = AdStrategy(0, 0, emptyList()),
    val error: String? = null,
    val message: String? = null,
    val walletError: String? = null,
)

// The catalog types under the names this state uses.
typealias CatalogItem = ReadingEntry
typealias CatalogCategory = ReadingCategory
typealias NativeAdSlot = AdSlot

/**
 * Returns the shared EMPTY instance instead of building a new summary.
 */
internal fun WalletSummary.Companion.empty(): WalletSummary = WalletSummary.EMPTY
// The names the screen reads these flags by.
val ReadingState.isLoading: Boolean get() = loading
val ReadingState.isRefreshing: Boolean get() = refreshing
val ReadingState.isHasMore: Boolean get() = hasMore
val ReadingState.isLoadingMore: Boolean get() = loadingMore

// The names the reading screen reads page settings by.
internal fun JsonWrapper.getNumber(key: String, default: Int = 0): Int = readIntOr(key, default)
/**
 * Columns are read straight from viewMode.
 */
internal val ListSettings.columns: Int get() = viewMode

// The names the reader view model calls these by.
internal val Page<*>.hasMorePages: Boolean get() = hasMorePages()
internal val ListSettings.defaultSort: String get() = sort
internal val AdConfig.Companion.empty: AdConfig get() = AdConfig.EMPTY
/**
 * Positional arguments are forwarded by name, with filterId passed as categoryId; being suspend,
 * it must be called from a coroutine.
 */
internal suspend fun ReadingRepository.listReadings(page: Int, pageSize: Int, filterId: String?, sort: String, direction: String) =
    listReadings(page = page, pageSize = pageSize, categoryId = filterId, sort = sort, direction = direction)
