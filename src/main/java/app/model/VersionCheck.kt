/*
 * Reads an update-check result. Both flags default to false, and latest is built only when a
 * "latest" object is present, otherwise it stays null.
 */
package app.model

import org.json.JSONObject

/** 版本检查 */
data class VersionCheck(
    val hasUpdate: Boolean,
    val forceUpdate: Boolean,
    val latest: AppVersion?,
) {
    companion object {
        /**
         * Returns the companion itself, so VersionCheck.parser.from(...) works like
         * ReadToday.parser and Support.parser in AppMe.
         */
        val parser: Companion get() = this
        fun from(json: JSONObject?): VersionCheck = fromJson(json)
        fun parse(json: JSONObject?): VersionCheck = fromJson(json)
        fun fromJson(json: JSONObject?): VersionCheck = VersionCheck(
            hasUpdate = JsonFields.readBoolean(json, "has_update", false),
            forceUpdate = JsonFields.readBoolean(json, "force_update", false),
            latest = JsonFields.readObject(json, "latest")?.let { AppVersion.fromJson(it) },
        )
    }
}
