package search

import app.auth.ReadingRepository
import app.model.Page

import app.model.ReadingCategory
import app.model.ReadingEntry

/**
 * submittedKeyword defaults to the keyword passed in; loading starts true and paging starts at
 * page 1.
 */
data class SearchState(
    val keyword: String = "",
    val categoryId: String? = null,
    val categories: List<SearchCategory> = emptyList(),
    val history: List<SearchHistoryEntry> = emptyList(),
    val results: List<ComicSummary> = emptyList(),
    val total: Int = 0,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val submittedKeyword: String = keyword,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val error: String? = null,
)

// The names the search view model calls these by.
internal val Page<*>.hasMorePages: Boolean get() = hasMorePages()
internal suspend fun ReadingRepository.listReadings(pageSize: Int, keyword: String?, categoryId: String?) =
    listReadings(pageSize = pageSize, query = keyword, categoryId = categoryId)

// The item types of the search page: reading categories, past keywords and reading entries.
typealias SearchCategory = ReadingCategory
typealias SearchHistoryEntry = String
typealias ComicSummary = ReadingEntry
