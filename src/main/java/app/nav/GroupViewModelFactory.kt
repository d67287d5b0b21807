/*
 * Builds a FamilyViewModel for the ViewModel provider from the SDK host and a StateSupplier
 * wrapped around the given brand-style State. The view model therefore reads the current style
 * each time it asks, not a snapshot taken at creation.
 */
package app.nav

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.model.BrandStyle
import app.ui.family.FamilyViewModel

class GroupViewModelFactory(
    private val sdk: SdkHost,
    private val state: State<BrandStyle?>
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        @Suppress("UNCHECKED_CAST")
        return FamilyViewModel(sdk, StateSupplier(state)) as T
    }
}
