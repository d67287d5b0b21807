/*
 * Callback object that asks the profile view model to save the nickname on each call.
 */
package app.nav

import profile.ProfileViewModel

class SaveNicknameRef(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() = viewModel.saveNickname()
}
