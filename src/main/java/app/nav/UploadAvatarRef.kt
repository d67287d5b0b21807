/*
 * Callback object that passes each byte array to the profile view model for upload.
 */
package app.nav

import profile.ProfileViewModel

class UploadAvatarRef(private val viewModel: ProfileViewModel) : (ByteArray) -> Unit {

    override fun invoke(bytes: ByteArray) = viewModel.uploadAvatar(bytes)
}
