/*
 * Exposes ListViewModel's load as a plain no-argument function object.
 */
package app.nav

import app.ui.wallet.ListViewModel

internal class LoadAdapter(private val vm: ListViewModel) : () -> Unit {
    override fun invoke() { vm.load() }
}
