/*
 * Callback object that triggers the profile view model's load on each call.
 */
package app.nav

import profile.ProfileViewModel

class LoadRef(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() = viewModel.load()
}
