/*
 * Adds device facts and a nested risk_signals object to a caller's JSON body. Top-level fields
 * skip blank values, while the nested flags come from Build constants, file checks and system
 * settings. Root and USB probes report JSON null instead of failing when they throw.
 */
package app.risk

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.time.Instant
import org.json.JSONObject

class RiskSignalDetector(
    context: Context,
) {
    /**
     * Keeps the application context so that a detector built from an Activity does not hold on to
     * that Activity.
     */
    private val context = context.applicationContext

    /**
     * Changes and returns the same body. A second call replaces risk_signals, but a top-level key
     * whose new value is blank keeps its old value.
     */
    fun addSignals(body: JSONObject): JSONObject {
        body.putIfPresent("brand", Build.BRAND)
        body.putIfPresent("model", Build.MODEL)
        body.putIfPresent("os", "Android")
        body.putIfPresent("os_version", Build.VERSION.RELEASE)
        body.putIfPresent("install_source", installerPackageName())
        val signals =
            JSONObject().apply {
                put("emulator", isEmulator())
                // Any exception becomes JSON null, so an unknown result stays distinct from false.
                put("rooted", runCatching { isRooted() }.getOrNull() ?: JSONObject.NULL)
                put(
                    "usb_debug",
                    runCatching {
                        // ADB_ENABLED defaults to 0 when the setting is unset, so only an explicit
                        // 1 reports true.
                        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
                    }.getOrNull() ?: JSONObject.NULL,
                )
                put("detected_at", Instant.now().toString())
                put("detector_version", "1")
            }
        body.put("risk_signals", signals)
        return body
    }

    /**
     * A missing Build field becomes an empty string, which matches none of these checks.
     */
    private fun isEmulator(): Boolean {
        val fingerprint = (Build.FINGERPRINT ?: "").lowercase()
        val model = (Build.MODEL ?: "").lowercase()
        val hardware = (Build.HARDWARE ?: "").lowercase()
        return fingerprint.startsWith("generic") ||
            fingerprint.contains("emulator") ||
            model.contains("google_sdk") ||
            model.contains("android sdk built for") ||
            hardware == "goldfish" ||
            hardware == "ranchu"
    }

    /**
     * True when the build tags contain test-keys or any of the four listed paths exists.
     */
    private fun isRooted(): Boolean {
        val tags = Build.TAGS
        if (tags != null && tags.contains("test-keys")) return true
        return listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/app/Superuser.apk",
        ).any { path -> File(path).exists() }
    }

    @Suppress("DEPRECATION")
    private fun installerPackageName(): String {
        // getInstallSourceInfo exists only from API 30. Older devices and failed lookups return an
        // empty string, which putIfPresent then leaves out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return ""
        return try {
            context.packageManager
                .getInstallSourceInfo(context.packageName)
                .installingPackageName
                ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun JSONObject.putIfPresent(key: String, value: String?) {
        // Trims first, so a whitespace-only value such as "  " is dropped rather than stored.
        val clean = value?.trim().orEmpty()
        if (clean.isNotEmpty()) {
            put(key, clean)
        }
    }

    private companion object
}
