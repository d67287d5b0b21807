/*
 * Supplies StatusViewModel instances built from the SdkHost and a provider that turns the given
 * Compose State into a BrandStyle each time it is called.
 */
package app.nav

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.invite.StatusViewModel
import app.bootstrap.SdkHost

internal class LoadViewModelFactory (sdk: SdkHost, styleState: State<*>) : ViewModelProvider.Factory {
    private val c = sdk
    private val state = styleState

    /**
     * Returns a StatusViewModel whatever class is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        StatusViewModel(c, StateProviderFunction(state)) as T
}
