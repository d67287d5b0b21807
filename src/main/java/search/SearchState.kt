package search

import app.model.ReadingCategory
import app.model.ReadingEntry

/**
 * submittedKeyword defaults to the keyword passed in; loading starts true and paging starts at
 * page 1.
 */
data class SearchState(
    val keyword: String = "",
    val categoryId: String? = null,
    val categories: List<ReadingCategory> = emptyList(),
    val history: List<String> = emptyList(),
    val results: List<ReadingEntry> = emptyList(),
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
