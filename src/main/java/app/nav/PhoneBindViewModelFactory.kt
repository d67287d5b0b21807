/*
 * Supplies BindPhoneViewModel instances built with the SdkHost to the lifecycle ViewModel
 * machinery.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.account.bind.BindPhoneViewModel
import app.bootstrap.SdkHost

internal class PhoneBindViewModelFactory(
    private val sdk: SdkHost,
) : ViewModelProvider.Factory {
    /**
     * modelClass and extras are ignored, and the cast assumes BindPhoneViewModel was requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T = BindPhoneViewModel(sdk) as T
}
