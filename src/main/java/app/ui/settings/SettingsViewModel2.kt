/*
 * Holds the settings screen as one Compose-observable SettingsState, seeded from prefsCache and
 * the theme at construction. Every change replaces the state with a copy so that readers
 * recompose. The setters persist first and then update the copy. The version check, logout and
 * legal-item fetch run in viewModelScope and report back through message, loading, loggedOut,
 * documents or error.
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
import app.config.AppConfig
import app.theme.ProfileEditState
import coil.Coil
import kotlinx.coroutines.launch

class SettingsViewModel2(
    private val container: SdkHost,
    private val theme: ProfileEditState
) : ViewModel() {
    var state by mutableStateOf(SettingsState(
        isGuest = container.prefsCache.isGuest(),
        readerScale = container.prefsCache.readerScale(),
        themeDark = theme.isDark(),
        clickSound = container.prefsCache.clickSound(),
        rewardSound = container.prefsCache.rewardSound()
    ))
        private set

    /**
     * The first fetch starts at construction, so state already has loading set to true before
     * anything reads it.
     */
    init {
        loadAccounts()
    }

    /**
     * Persists through setAutoUpdate, mirrors the value into clickSound, and cancels all downloads
     * when the value is false.
     */
    fun setAutoUpdate(enabled: Boolean) {
        container.prefsCache.setAutoUpdate(enabled)
        state = state.copy(clickSound = enabled)
        if (!enabled) container.downloadManager.cancelAll()
    }

    fun setFontScale(value: Float) {
        container.prefsCache.setFontScale(value)
        // The scale is read back from prefsCache instead of using value, so state shows what
        // prefsCache holds after the write.
        state = state.copy(readerScale = container.prefsCache.readerScale())
    }

    fun setNotifications(enabled: Boolean) {
        container.prefsCache.setNotifications(enabled)
        state = state.copy(rewardSound = enabled)
        // Downloads are resumed only on true. False leaves them running, unlike setAutoUpdate,
        // which cancels them on false.
        if (enabled) container.downloadManager.resumeAll()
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
        // The message stays in state until clearMessage or consumeMessage sets it to null.
        state = state.copy(message = "本地缓存已清除，" + AppConfig.brandName + "与账号不受影响")
    }

    fun checkUpdate() {
        viewModelScope.launch {
            when (val result = container.syncService.fetchVersionCheck()) {
                is Result.Success -> {
                    val update = result.value
                    val latest = update.latest
                    // The update UI opens only when hasUpdate is true and latest is non-null. If
                    // hasUpdate is true but latest is null, the up-to-date message is shown
                    // instead.
                    if (update.hasUpdate && latest != null) {
                        container.locationService.showUpdate(latest, update.forceUpdate)
                    } else {
                        state = state.copy(message = "当前已是最新版本")
                    }
                }
                is Result.Failure -> state = state.copy(message = ErrorMapper.message(result.error))
            }
        }
    }

    fun logout() {
        // Calls are ignored while a logout is in flight or for a guest, so a double tap sends one
        // request.
        if (state.loggingOut || state.isGuest) return
        // The socket is closed before the request and reconnected if the request fails.
        container.realtime.closeSocket()
        state = state.copy(loggingOut = true)
        viewModelScope.launch {
            when (val result = container.sessionRecovery.logout()) {
                is Result.Success -> {
                    // The session, the cache store and the revocation list are cleared before
                    // loggedOut is set, so anything reacting to loggedOut finds no session.
                    container.prefsCache.clearSession()
                    container.cacheStore.clear()
                    container.revocationList.reset()
                    state = state.copy(loggingOut = false, loggedOut = true)
                }
                is Result.Failure -> {
                    container.realtime.connect()
                    state = state.copy(loggingOut = false, message = ErrorMapper.message(result.error))
                }
            }
        }
    }

    fun loadAccounts() {
        // Resetting error keeps a retry from showing the previous failure while it loads.
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            val result = container.syncService.fetchLegalItems()
            // Falls back to the cached items only when the fetch yielded no list
            val accounts = (result as? Result.Success)?.value ?: container.syncService.loadCachedItems()
            // A failed fetch with 3 cached items gives those 3 items and a null error. A failed
            // fetch with an empty cache gives an empty list plus the mapped message. A successful
            // fetch of an empty list gives a null error.
            state = state.copy(loading = false, documents = accounts, error = if (accounts.isEmpty()) (result as? Result.Failure)?.let { failure -> ErrorMapper.message(failure.error) } else null)
        }
    }

    fun clearMessage() {
        state = state.copy(message = null)
    }

    // The names the settings nav graph binds these handlers by.
    fun setReaderScale(value: Float) = setFontScale(value)
    fun setDark(enabled: Boolean) = setDarkMode(enabled)
    /**
     * Because these aliases route through setAutoUpdate and setNotifications, the click and reward
     * toggles also cancel or resume downloads.
     */
    fun setClickSound(enabled: Boolean) = setAutoUpdate(enabled)
    fun setRewardSound(enabled: Boolean) = setNotifications(enabled)
    fun consumeMessage() = clearMessage()
    fun load() = loadAccounts()
}
