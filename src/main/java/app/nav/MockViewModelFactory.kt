/*
 * Supplies a ViewModelProvider factory that builds a LoginViewModel from the held SdkHost whatever
 * class is requested.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.account.bind.LoginViewModel
import app.bootstrap.SdkHost

/**
 * 用 [SdkHost] 创建 [LoginViewModel] 的 Factory。
 */
class MockViewModelFactory(private val sdk: SdkHost) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // modelClass and extras are ignored, and the unchecked cast assumes the caller asked for
        // LoginViewModel.
        return LoginViewModel(sdk) as T
    }
}
