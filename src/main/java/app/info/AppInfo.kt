package app.info

import app.config.AppConfig

/** The installed build's version, as the settings page shows it (the one home is [AppConfig]). */
object AppInfo {
    val versionName: String get() = AppConfig.versionName
}
