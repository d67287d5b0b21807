package app.nav

import profile.ProfileViewModel

/**
 * Callback object that sends each invocation to silentRefresh on the profile view model.
 */
class SilentRefreshRef(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() = viewModel.silentRefresh()
}
