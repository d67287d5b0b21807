/*
 * Factory that builds a LaunchViewModel from the SDK host and ignores the class and extras it is
 * given. Callers must ask for LaunchViewModel, because the result is cast to the requested type
 * without a check.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.launch.LaunchViewModel

class OnboardingViewModelFactory(private val sdk: SdkHost) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        LaunchViewModel(sdk) as T
}
