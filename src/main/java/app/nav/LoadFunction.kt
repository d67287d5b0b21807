package app.nav

import app.main.MainViewModel

/**
 * Wraps MainViewModel.load as a () -> Unit callback object.
 */
internal class LoadFunction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
