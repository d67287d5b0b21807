/*
 * Wraps WechatBindViewModel.dismissMockAuth as a no-argument function value for UI callbacks.
 */
package app.nav

import app.account.bind.WechatBindViewModel

class DismissMockAuthAction(
    private val viewModel: WechatBindViewModel
) : () -> Unit {
    override operator fun invoke() {
        this.viewModel.dismissMockAuth()
    }
}
