/*
 * Wraps a refresh call as a no-argument function: RewardViewModel maps to forceRefresh and the
 * other two to refresh. Only the RewardViewModel constructor is public.
 */
package app.nav

import app.feedback.TicketListViewModel
import app.reader.ReaderViewModel
import app.ui.task.RewardViewModel

class RefreshReference private constructor(private val refresh: () -> Unit) : () -> Unit {
    internal constructor(viewModel: TicketListViewModel) : this({ viewModel.refresh() })
    constructor(receiver: RewardViewModel) : this({ receiver.forceRefresh() })
    internal constructor(receiver: ReaderViewModel) : this({ receiver.refresh() })

    override fun invoke() {
        refresh()
    }
}
