/*
 * Wraps ShopViewModel.selectCategory as an (Int) -> Unit; invoke and selectCategory forward the
 * same Int.
 */
package app.nav

import app.shop.ShopViewModel

internal class SelectCategoryFunction(
    private val viewModel: ShopViewModel
) : (Int) -> Unit {

    fun selectCategory(p1: Int) {
        viewModel.selectCategory(p1)
    }

    override fun invoke(p1: Int) {
        selectCategory(p1)
    }
}
