/*
 * Adapts BindPhoneViewModel.sendSms into a no-argument function object for callbacks.
 */
package app.nav

import app.account.bind.BindPhoneViewModel

internal class SendSmsCallback(
    private val viewModel: BindPhoneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendSms()
    }
}
