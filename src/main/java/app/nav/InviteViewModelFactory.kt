/*
 * Builds a MemberSearchViewModel from the SdkHost for every request. It ignores modelClass and
 * extras and casts the result to the requested type.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.ui.channel.MemberSearchViewModel

internal class InviteViewModelFactory(
    private val host: SdkHost,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return MemberSearchViewModel(host) as T
    }
}
