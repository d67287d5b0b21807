/*
 * Forwards a nullable category string to FeedViewModel.selectCategory as a function.
 */
package app.nav

import app.feed.FeedViewModel

internal class SelectCategoryAction(private val viewModel: FeedViewModel) : (String?) -> Unit {
    override fun invoke(it: String?) {
        viewModel.selectCategory(it)
    }
}
