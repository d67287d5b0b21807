/*
 * Wraps WechatBindViewModel.dismissUnbind as a no-argument function value for UI callbacks.
 */
package app.nav

import app.account.bind.WechatBindViewModel

class DismissUnbindAction(
    private val viewModel: WechatBindViewModel
) : () -> Unit {
    override operator fun invoke() {
        this.viewModel.dismissUnbind()
    }
}
