/*
 * Callback object that forwards each call to the profile view model's avatar-pick-failure handler.
 */
package app.nav

import profile.ProfileViewModel

class AvatarPickFailedRef(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() = viewModel.onAvatarPickFailed()
}
