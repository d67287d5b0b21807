/*
 * Wraps WechatBindViewModel.dismissWxRebindConfirm as a no-argument function value for UI button
 * callbacks.
 */
package app.nav

import app.account.bind.WechatBindViewModel

class DismissWxRebindConfirmAction(
    private val viewModel: WechatBindViewModel
) : () -> Unit {
    override operator fun invoke() {
        this.viewModel.dismissWxRebindConfirm()
    }
}
