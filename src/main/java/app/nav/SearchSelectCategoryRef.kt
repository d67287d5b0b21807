/*
 * Passes a nullable category, including null, to SearchViewModel.selectCategory as a (String?) ->
 * Unit callback.
 */
package app.nav

import search.SearchViewModel

internal class SearchSelectCategoryRef(private val viewModel: SearchViewModel) : (String?) -> Unit {
    override fun invoke(value: String?) = viewModel.selectCategory(value)
}
