package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.invite.InviteListViewModel

class InviteListViewModelFactory(
    private val sdk: SdkHost,
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and extras: every request gets an InviteListViewModel, so a mismatched T
     * surfaces as ClassCastException where it is used.
     */
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T {
        @Suppress("UNCHECKED_CAST")
        return InviteListViewModel(sdk) as T
    }
}
