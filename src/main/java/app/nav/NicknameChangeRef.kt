/*
 * Callback object that passes each nickname string to the profile view model's change handler.
 */
package app.nav

import profile.ProfileViewModel

class NicknameChangeRef(private val viewModel: ProfileViewModel) : (String) -> Unit {

    override fun invoke(nickname: String) = viewModel.onNicknameChange(nickname)
}
