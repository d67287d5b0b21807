/*
 * Adapts SearchViewModel.submitHistory into a (String) -> Unit callback that passes the string
 * through.
 */
package app.nav

import search.SearchViewModel

/** 提交一条搜索历史。 */
internal class SearchSubmitHistoryRef(private val viewModel: SearchViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.submitHistory(value)
}
