/*
 * Wraps WechatBindViewModel.consumeMessage as a no-argument function value for UI callbacks.
 */
package app.nav

import app.account.bind.WechatBindViewModel

class ConsumeMessageAction(
    private val viewModel: WechatBindViewModel
) : () -> Unit {
    override operator fun invoke() {
        this.viewModel.consumeMessage()
    }
}
