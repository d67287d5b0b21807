package app.nav

import app.launch.LaunchViewModel

/**
 * Callback object that sends each invocation to consumeMessage on the held view model.
 */
class ConsumeMessageRef(private val viewModel: LaunchViewModel) : () -> Unit {

    override fun invoke() = viewModel.consumeMessage()
}
