package app.ui.settings

import android.content.Context

/** The settings page's own preferences: reader font scale and the two sound switches. */
class SettingsPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun readerScale(): Float = prefs.getFloat("reader_scale", 1f)
    fun setFontScale(value: Float) = prefs.edit().putFloat("reader_scale", value).apply()
    fun clickSound(): Boolean = prefs.getBoolean("click_sound", true)
    fun setAutoUpdate(enabled: Boolean) = prefs.edit().putBoolean("click_sound", enabled).apply()
    fun rewardSound(): Boolean = prefs.getBoolean("reward_sound", true)
    fun setNotifications(enabled: Boolean) = prefs.edit().putBoolean("reward_sound", enabled).apply()
}
