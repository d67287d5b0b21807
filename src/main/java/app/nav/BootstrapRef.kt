package app.nav

import app.launch.LaunchViewModel

/**
 * Callback object that starts loading by calling startLoading on the held view model.
 */
internal class BootstrapRef(private val viewModel: LaunchViewModel) : () -> Unit {

    override fun invoke() = viewModel.startLoading()
}
