/*
 * Wraps ShopViewModel.refresh as a no-argument function value for callbacks.
 */
package app.nav

import app.shop.ShopViewModel

internal class RefreshFunction(
    private val viewModel: ShopViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
