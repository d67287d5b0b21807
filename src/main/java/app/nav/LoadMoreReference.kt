package app.nav

import app.feedback.TicketListViewModel

/**
 * Named () -> Unit wrapper that forwards each call to loadMore on the held view model.
 */
internal class LoadMoreReference(private val viewModel: TicketListViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
