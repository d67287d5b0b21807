package app.nav

import app.feedback.TicketListViewModel

/**
 * Named () -> Unit wrapper that forwards each call to consumeMessage on the held view model.
 */
internal class ConsumeMessageReference(private val viewModel: TicketListViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.consumeMessage()
    }
}
