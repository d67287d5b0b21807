/*
 * Snapshot of the settings screen. Its defaults describe a guest whose data is still loading, with
 * sounds on, the light theme and reader scale 1. A null error or message means nothing is shown.
 */
package app.ui.settings

import app.model.LegalDocument

data class SettingsState(
    val loading: Boolean = true,
    val isGuest: Boolean = true,
    val loggingOut: Boolean = false,
    val loggedOut: Boolean = false,
    val documents: List<LegalDocument> = emptyList(),
    val readerScale: Float = 1f,
    val themeDark: Boolean = false,
    val clickSound: Boolean = true,
    val rewardSound: Boolean = true,
    val error: String? = null,
    val message: String? = null,
) {
    // The names the settings screen reads these flags by.
    val isThemeDark: Boolean get() = themeDark
    val isRewardSound: Boolean get() = rewardSound
    val isLoggingOut: Boolean get() = loggingOut
    val isLoggedOut: Boolean get() = loggedOut
}
