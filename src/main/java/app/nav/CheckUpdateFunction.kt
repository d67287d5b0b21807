/*
 * Callable object that asks MainViewModel to check for an update each time it is invoked.
 */
package app.nav

import app.main.MainViewModel

internal class CheckUpdateFunction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.checkUpdate()
    }
}
