/*
 * Keeps one dark-mode flag. The flag is read once from the private "theme" preferences (false when
 * absent) and held in Compose state, so readers recompose when it changes; every set saves it
 * back.
 */
package app.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The dark-mode choice, kept in its own preferences file; AppTheme2 follows [darkMode]. */
class ProfileEditState(context: Context) {
    private val prefs = context.getSharedPreferences("theme", Context.MODE_PRIVATE)

    private var dark by mutableStateOf(prefs.getBoolean("dark_mode", false))

    val darkMode: Boolean get() = dark

    fun isDark(): Boolean = darkMode

    fun setDarkMode(enabled: Boolean) {
        // apply writes in the background, while the flag below updates at once.
        prefs.edit().putBoolean("dark_mode", enabled).apply()
        dark = enabled
    }
}
