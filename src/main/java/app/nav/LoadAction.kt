/*
 * Wraps WechatBindViewModel.load as a no-argument function value for callbacks.
 */
package app.nav

import app.account.bind.WechatBindViewModel

class LoadAction(
    private val viewModel: WechatBindViewModel
) : () -> Unit {
    override operator fun invoke() {
        this.viewModel.load()
    }
}
