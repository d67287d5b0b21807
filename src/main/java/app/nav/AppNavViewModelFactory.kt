/*
 * Supplies the FeedViewModel, built on a shared SdkHost, to the navigation screens.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.ui.discover.FeedViewModel

class AppNavViewModelFactory(private val sdkHost: SdkHost) : ViewModelProvider.Factory {
    /**
     * modelClass and extras are not read; every call returns a new FeedViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        FeedViewModel(sdkHost) as T
}
