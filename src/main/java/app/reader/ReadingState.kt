package app.reader

import app.model.AdStrategy
import app.model.NoteData

/**
 * Starts in the loading state with nothing loaded yet, on page 1, sorted by published date, newest
 * first.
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
)
