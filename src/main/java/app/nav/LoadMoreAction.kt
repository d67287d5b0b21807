/*
 * Adapts FeedViewModel.loadMore into a no-argument function object for callbacks.
 */
package app.nav

import app.feed.FeedViewModel

internal class LoadMoreAction(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
