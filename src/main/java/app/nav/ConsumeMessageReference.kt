/*
 * Wraps one view model's message-clearing call as a no-argument function, and the constructor used
 * fixes which call invoke makes.
 */
package app.nav

import app.feedback.TicketListViewModel
import app.reader.ReaderViewModel

internal class ConsumeMessageReference private constructor(private val consume: () -> Unit) : () -> Unit {
    constructor(viewModel: TicketListViewModel) : this({ viewModel.dismissError() })
    constructor(receiver: ReaderViewModel) : this({ receiver.consumeMessage() })

    override fun invoke() {
        consume()
    }
}
