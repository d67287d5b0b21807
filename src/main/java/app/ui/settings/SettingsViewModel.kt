/*
 * Runs account deletion from the settings screen. It exposes loading, error and logged-out flags
 * as Compose state that only this view model writes. logout closes the realtime socket, then asks
 * the server to delete the account. On success it clears local stores and finishes revocation. On
 * failure it shows a mapped message and reconnects.
 */
package app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import kotlinx.coroutines.launch

internal class SettingsViewModel(private val container: SdkHost) : ViewModel() {
    var isLoading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var isLoggedOut by mutableStateOf(false)
        private set

    fun logout() {
        // Taps are ignored while a request is running or after deletion has succeeded.
        if (isLoading || isLoggedOut) return
        if (container.prefsCache.isGuest()) {
            error = "游客账户不能注销"
            return
        }
        isLoading = true
        error = null
        container.realtime.closeSocket()

        viewModelScope.launch {
            when (val result = container.sessionRecovery.deleteMe()) {
                is Result.Success -> {
                    // 清理本地数据和缓存
                    container.prefsCache.clear()
                    container.cacheStore.clear()
                    // 完成撤权流程
                    container.revocationList.finish()
                    isLoggedOut = true
                }
                is Result.Failure -> {
                    error = ErrorMapper.messageFor(result.error)
                    container.realtime.connect()
                }
            }
            // Runs after both outcomes, so logout can be tried again after a failure.
            isLoading = false
        }
    }
}
