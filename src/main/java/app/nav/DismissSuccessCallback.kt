/*
 * Adapts BindPhoneViewModel.dismissSuccess into a no-argument function object usable as a
 * callback.
 */
package app.nav

import app.account.bind.BindPhoneViewModel

internal class DismissSuccessCallback(
    private val viewModel: BindPhoneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSuccess()
    }
}
