/*
 * Supplies a ViewModelProvider factory that passes the SdkHost into each TicketListViewModel it
 * builds.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.feedback.TicketListViewModel

//
// Factory that builds a TicketListViewModel with the given SdkHost.
//

internal class FeedViewModelFactory(
    private val sdk: SdkHost,
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and extras, so any request through this factory yields a new
     * TicketListViewModel.
     */
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T {
        @Suppress("UNCHECKED_CAST")
        return TicketListViewModel(sdk) as T
    }
}
