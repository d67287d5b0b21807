package app.nav

import app.main.MainViewModel
import app.shop.ShopViewModel

/**
 * Wraps a view model's refresh as a () -> Unit callback object.
 */
internal class RefreshFunction private constructor(private val refresh: () -> Unit) : () -> Unit {
    constructor(viewModel: MainViewModel) : this({ viewModel.refresh() })

    /**
     * Lets the shop refresh be passed where a () -> Unit is expected.
     */
    constructor(viewModel: ShopViewModel) : this({ viewModel.refresh() })

    override fun invoke() {
        refresh()
    }
}
