/*
 * Wraps WechatBindViewModel.requestWxBind as a no-argument function value for UI callbacks.
 */
package app.nav

import app.account.bind.WechatBindViewModel

class RequestWxBindAction(
    private val viewModel: WechatBindViewModel
) : () -> Unit {
    override operator fun invoke() {
        this.viewModel.requestWxBind()
    }
}
