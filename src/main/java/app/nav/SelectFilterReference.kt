/*
 * Adapts TicketListViewModel.selectFilter into an (Int) -> Unit callback that passes the filter
 * through unchanged.
 */
package app.nav

import app.feedback.TicketListViewModel

internal class SelectFilterReference(private val viewModel: TicketListViewModel) : (Int) -> Unit {
    override fun invoke(filter: Int) {
        viewModel.selectFilter(filter)
    }
}
