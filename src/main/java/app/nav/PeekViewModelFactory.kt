/*
 * Creates a ScanViewModel from the SdkHost for every request, ignoring modelClass and extras.
 * Callers must therefore ask only for ScanViewModel.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.scan.ScanViewModel

@Suppress("FunctionName")
class PeekViewModelFactory(
    @JvmField
    val sdk: SdkHost
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return ScanViewModel(sdk) as T
    }
}
