/*
 * Wraps ShopViewModel.selectSort as an (Int) -> Unit; invoke and selectSort forward the same Int.
 */
package app.nav

import app.shop.ShopViewModel

internal class SelectSortFunction(
    private val viewModel: ShopViewModel
) : (Int) -> Unit {

    fun selectSort(p1: Int) {
        viewModel.selectSort(p1)
    }

    override fun invoke(p1: Int) {
        selectSort(p1)
    }
}
