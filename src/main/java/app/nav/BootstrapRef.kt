/*
 * Callback object that starts the launch view model's bootstrap on each call.
 */
package app.nav

import app.launch.LaunchViewModel

class BootstrapRef(private val viewModel: LaunchViewModel) : () -> Unit {

    override fun invoke() = viewModel.bootstrap()
}
