/*
 * Adapts SearchViewModel.clearHistory into a () -> Unit callback object.
 */
package app.nav

import search.SearchViewModel

/** 清空搜索历史。 */
internal class SearchClearHistoryRef(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearHistory()
}
