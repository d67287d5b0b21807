/*
 * Passes each index to FilterViewModel.selectFilter as a one-argument function object.
 */
package app.nav

import app.ui.wallet.FilterViewModel

internal class SelectFilterAdapter(private val vm: FilterViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        vm.selectFilter(index)
    }
}
