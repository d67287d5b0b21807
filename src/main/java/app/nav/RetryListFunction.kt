/*
 * Wraps ShopViewModel.retryList as a no-argument function value for callbacks.
 */
package app.nav

import app.shop.ShopViewModel

internal class RetryListFunction(
    private val viewModel: ShopViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retryList()
    }
}
