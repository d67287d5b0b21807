/*
 * Wraps ShopViewModel.loadMore as a no-argument function value for callbacks.
 */
package app.nav

import app.shop.ShopViewModel

internal class LoadMoreFunction(
    private val viewModel: ShopViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
