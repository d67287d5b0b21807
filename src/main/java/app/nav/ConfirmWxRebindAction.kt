/*
 * Wraps WechatBindViewModel.confirmWxRebind as a no-argument function value for UI callbacks.
 */
package app.nav

import app.account.bind.WechatBindViewModel

class ConfirmWxRebindAction(
    private val viewModel: WechatBindViewModel
) : () -> Unit {
    override operator fun invoke() {
        this.viewModel.confirmWxRebind()
    }
}
