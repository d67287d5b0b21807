/*
 * Supplies ViewModelProvider with a WechatBindViewModel built around the shared SdkHost.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.account.bind.WechatBindViewModel
import app.bootstrap.SdkHost

class BindViewModelFactory(
    val sdkHost: SdkHost
) : ViewModelProvider.Factory {

    /**
     * Hands sdkHost in as the container; modelClass and extras play no part in the result.
     */
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras
    ): T = WechatBindViewModel(container = sdkHost) as T
}
