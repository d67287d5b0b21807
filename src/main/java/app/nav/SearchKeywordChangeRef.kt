/*
 * Passes each keyword unchanged to SearchViewModel.onKeywordChange as a (String) -> Unit callback.
 */
package app.nav

import search.SearchViewModel

internal class SearchKeywordChangeRef(private val viewModel: SearchViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onKeywordChange(value)
}
