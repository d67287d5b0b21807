/*
 * Forwards each phone string it receives unchanged to BindPhoneViewModel.onPhoneChange as a
 * callback.
 */
package app.nav

import app.account.bind.BindPhoneViewModel

internal class PhoneChangeCallback(
    private val viewModel: BindPhoneViewModel,
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.onPhoneChange(phone)
    }
}
