/*
 * Wraps a paging call as a no-argument function: TicketListViewModel maps to loadNextPage, and
 * RewardViewModel and ReaderViewModel map to loadMore. Only the RewardViewModel constructor is
 * public.
 */
package app.nav

import app.feedback.TicketListViewModel
import app.reader.ReaderViewModel
import app.ui.task.RewardViewModel

class LoadMoreReference private constructor(private val loadMore: () -> Unit) : () -> Unit {
    internal constructor(viewModel: TicketListViewModel) : this({ viewModel.loadNextPage() })
    constructor(receiver: RewardViewModel) : this({ receiver.loadMore() })
    internal constructor(receiver: ReaderViewModel) : this({ receiver.loadMore() })

    override fun invoke() {
        loadMore()
    }
}
