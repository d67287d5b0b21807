/*
 * Callback object that clears the pending message on one of four view models. Each constructor
 * captures its view model in a lambda, and invoke runs that lambda.
 */
package app.nav

import app.launch.LaunchViewModel
import app.scan.ScanViewModel
import app.ui.discover.FeedViewModel
import app.ui.family.FamilyViewModel

class ConsumeMessageRef private constructor(private val consume: () -> Unit) : () -> Unit {

    constructor(viewModel: LaunchViewModel) : this({ viewModel.consumeMessage() })

    constructor(viewModel: FamilyViewModel) : this({ viewModel.consumeMessage() })

    constructor(viewModel: ScanViewModel) : this({ viewModel.consumeMessage() })

    /**
     * Internal, so only code in this module can wrap a FeedViewModel.
     */
    internal constructor(receiver: FeedViewModel) : this({ receiver.consumeMessage() })

    override fun invoke() = consume()
}
