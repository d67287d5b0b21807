/*
 * Adapts SearchViewModel.loadMore into a () -> Unit callback object.
 */
package app.nav

import search.SearchViewModel

internal class SearchLoadMoreRef(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMore()
}
