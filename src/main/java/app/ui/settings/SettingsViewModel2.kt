package app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.config.AppConfig
import app.theme.ProfileEditState
import coil.Coil
import kotlinx.coroutines.launch

class SettingsViewModel2(
    private val container: SdkHost,
    private val theme: ProfileEditState
) : ViewModel() {
    private val prefs = SettingsPrefs(container.application)

    /**
     * Seeded once from the session, prefs and theme at construction; the private setter means only
     * this class replaces it.
     */
    var state by mutableStateOf(SettingsState(
        isGuest = container.session.isGuest,
        readerScale = prefs.readerScale(),
        themeDark = theme.isDark(),
        clickSound = prefs.clickSound(),
        rewardSound = prefs.rewardSound()
    ))
        private set

    init {
        // The list fetch starts as soon as the view model is created.
        loadAccounts()
    }

    fun setAutoUpdate(enabled: Boolean) {
        prefs.setAutoUpdate(enabled)
        state = state.copy(clickSound = enabled)
        if (enabled) container.updateManager.cancelDownload()
    }

    fun setFontScale(value: Float) {
        prefs.setFontScale(value)
        // Reads the scale back from prefs rather than reusing value, so state shows what the
        // prefs actually hold.
        state = state.copy(readerScale = prefs.readerScale())
    }

    fun setNotifications(enabled: Boolean) {
        prefs.setNotifications(enabled)
        state = state.copy(rewardSound = enabled)
        if (enabled) container.updateManager.startDownload()
    }

    fun setDarkMode(enabled: Boolean) {
        theme.setDarkMode(enabled)
        state = state.copy(themeDark = enabled)
    }

    fun clearCache() {
        // The image caches; the session, the coin balance and the account stay.
        Coil.imageLoader(container.application).let { loader ->
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
        }
        state = state.copy(message = "本地缓存已清除，" + AppConfig.brandName + "与账号不受影响")
    }

    fun checkUpdate() {
        viewModelScope.launch {
            when (val result = container.configRepository.fetchVersionCheck()) {
                is Result.Success -> {
                    val update = result.value
                    val latest = update.latest
                    // The update is shown only when both hold; hasUpdate with a null latest falls
                    // through to the up-to-date message.
                    if (update.hasUpdate && latest != null) {
                        container.updateManager.showPrompt(latest, update.forceUpdate)
                    } else {
                        state = state.copy(message = "当前已是最新版本")
                    }
                }
                is Result.Failure -> state = state.copy(message = ErrorMapper.message(result.error))
            }
        }
    }

    fun logout() {
        // Repeat taps during a logout and logout for guests are ignored.
        if (state.loggingOut || state.isGuest) return
        container.realtime.closeSocket()
        // Set before launching so a second call hits the guard above while the request is in
        // flight.
        state = state.copy(loggingOut = true)
        viewModelScope.launch {
            when (val result = container.authService.logout()) {
                is Result.Success -> {
                    // Session, feature flags and the realtime session are cleared before loggedOut
                    // is raised, so anything reacting to loggedOut sees them already reset.
                    container.session.clear()
                    container.sessionState.reset()
                    container.realtime.clearSession()
                    state = state.copy(loggingOut = false, loggedOut = true)
                }
                is Result.Failure -> {
                    // Failure reopens the socket and keeps the session, showing the mapped error.
                    container.realtime.connect()
                    state = state.copy(loggingOut = false, message = ErrorMapper.message(result.error))
                }
            }
        }
    }

    fun loadAccounts() {
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            val result = container.configRepository.fetchLegalItems()
            // Falls back to the cached items only when the fetch yielded no list
            val accounts = (result as? Result.Success)?.value ?: container.configRepository.loadCachedItems()
            // error is set only when the list is empty and the fetch failed. Failure with 3 cached
            // items shows those items and no error; success with an empty list gives no error.
            state = state.copy(loading = false, documents = accounts, error = if (accounts.isEmpty()) (result as? Result.Failure)?.let { failure -> ErrorMapper.message(failure.error) } else null)
        }
    }

    fun clearMessage() {
        state = state.copy(message = null)
    }
}
