/*
 * Wraps WechatBindViewModel.dismissSuccess as a no-argument function value for UI callbacks.
 */
package app.nav

import app.account.bind.WechatBindViewModel

class DismissSuccessAction(
    private val viewModel: WechatBindViewModel
) : () -> Unit {
    override operator fun invoke() {
        this.viewModel.dismissSuccess()
    }
}
