/*
 * Exposes FilterViewModel's loadMore as a plain no-argument function object.
 */
package app.nav

import app.ui.wallet.FilterViewModel

internal class LoadMoreAdapter(private val vm: FilterViewModel) : () -> Unit {
    override fun invoke() { vm.loadMore() }
}
