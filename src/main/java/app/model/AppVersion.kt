/*
 * Turns an update-check JSON object into a version record: numbers default to 0, force_update
 * defaults to false, and text fields fall back to empty strings or null.
 */
package app.model

import app.model.JsonHelper.optBooleanOrDefault
import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optNonBlankString
import app.model.JsonHelper.optStringValue
import org.json.JSONObject

/** 应用版本信息. */
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val channel: String,
    val url: String,
    /** 安装包哈希，可空. */
    val fileHash: String?,
    val forceUpdate: Boolean,
    val minBuild: Int,
    /** 更新说明（换行分隔），可能为空. */
    val releaseNote: String?
) {
    /** 更新说明按行拆开（去首尾空白和空行）. */
    val releaseNoteLines: List<String>
        get() = releaseNote?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    companion object {
        // Hands straight to parse.
        fun fromJson(d: JSONObject): AppVersion = parse(d)
        // releaseNoteLines splits the release note again on every access, so " a\n\n b " yields
        // [a, b] and a null note yields an empty list.
        fun parse(d: JSONObject): AppVersion = AppVersion(
            versionCode = d.optIntOrDefault("version_code", 0),
            versionName = d.optStringValue("version_name") ?: "",
            channel = d.optStringValue("channel") ?: "",
            url = d.optStringValue("url") ?: "",
            fileHash = d.optNonBlankString("file_hash"),
            forceUpdate = d.optBooleanOrDefault("force_update", false),
            minBuild = d.optIntOrDefault("min_build", 0),
            releaseNote = d.optNonBlankString("release_note")
        )
    }
}
