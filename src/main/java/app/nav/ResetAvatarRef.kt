/*
 * Callback object that asks the profile view model to reset the avatar on each call.
 */
package app.nav

import profile.ProfileViewModel

class ResetAvatarRef(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() = viewModel.resetAvatar()
}
