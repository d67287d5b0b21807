/*
 * Wraps FeedViewModel.refresh as a no-argument function object for callbacks.
 */
package app.nav

import app.feed.FeedViewModel

internal class RefreshAction(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
