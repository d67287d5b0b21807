/*
 * Supplies a ViewModelProvider factory that hands the SdkHost to each MainViewModel it builds.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.bootstrap.SdkHost
import app.main.MainViewModel

/**
 * Factory that builds [MainViewModel] with the given [SdkHost].
 */
internal class AppViewModelFactory(
    private val sdk: SdkHost,
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and extras, so every call builds a new MainViewModel.
     */
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T {
        @Suppress("UNCHECKED_CAST")
        return MainViewModel(sdk) as T
    }
}
