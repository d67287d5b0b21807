/*
 * Callable object that triggers MainViewModel.silentRefresh on every invocation.
 */
package app.nav

import app.main.MainViewModel

internal class SilentRefreshFunction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.silentRefresh()
    }
}
