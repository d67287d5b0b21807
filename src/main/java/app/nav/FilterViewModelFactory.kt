/*
 * Creates a FilterViewModel from the SdkHost, ignoring modelClass and extras; the unchecked cast
 * holds only when FilterViewModel or a supertype is requested.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.ui.wallet.FilterViewModel

internal class FilterViewModelFactory(private val host: SdkHost) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        FilterViewModel(host) as T
}
