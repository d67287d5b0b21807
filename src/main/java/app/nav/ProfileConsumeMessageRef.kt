/*
 * Callback object that clears the profile view model's pending message on each call.
 */
package app.nav

import profile.ProfileViewModel

class ProfileConsumeMessageRef(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() = viewModel.consumeMessage()
}
