/*
 * Callable object that triggers MainViewModel.refresh on every invocation.
 */
package app.nav

import app.main.MainViewModel

internal class RefreshFunction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
