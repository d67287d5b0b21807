/*
 * Like RefreshAction, a function object that calls FeedViewModel.refresh.
 */
package app.nav

import app.feed.FeedViewModel

internal class RefreshAction2(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
