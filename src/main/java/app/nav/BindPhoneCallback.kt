/*
 * Adapts BindPhoneViewModel.bindPhone into a no-argument callback object.
 */
package app.nav

import app.account.bind.BindPhoneViewModel

internal class BindPhoneCallback(
    private val viewModel: BindPhoneViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.bindPhone()
    }
}
