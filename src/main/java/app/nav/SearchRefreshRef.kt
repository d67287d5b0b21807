/*
 * Wraps SearchViewModel.refresh so it can be passed as a () -> Unit.
 */
package app.nav

import search.SearchViewModel

internal class SearchRefreshRef(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
