package app.nav

import app.feedback.TicketListViewModel

/**
 * Named () -> Unit wrapper that forwards each call to refresh on the held view model.
 */
internal class RefreshReference(private val viewModel: TicketListViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
