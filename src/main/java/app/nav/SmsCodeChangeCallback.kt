/*
 * Forwards each entered code unchanged to BindPhoneViewModel.onSmsCodeChange as a (String) -> Unit
 * callback.
 */
package app.nav

import app.account.bind.BindPhoneViewModel

internal class SmsCodeChangeCallback(
    private val viewModel: BindPhoneViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.onSmsCodeChange(code)
    }
}
