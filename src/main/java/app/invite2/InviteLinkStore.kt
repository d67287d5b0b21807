/*
 * Checks an incoming invite link, takes its six-digit code, and stores both the code and the full
 * link in private shared preferences while mirroring them into state flows for observers. Two link
 * forms are accepted: the app's own scheme with host "invite" and an empty path, or a link whose
 * scheme, host and port equal those of the bundled invite URL, with path "/invite.html", no user
 * info or fragment, and https only (http in debug builds). Both flows start from the stored
 * preferences, so a pending invite outlives a process restart until clearPendingCode drops it.
 */
package app.invite2

import android.content.Context
import android.net.Uri
import app.config.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class InviteLinkStore(context: Context) {
    private val prefs =
        context.getSharedPreferences("pending-invite", Context.MODE_PRIVATE)

    /**
     * Read once at construction; after that the flow and the preferences are updated together by
     * this class's methods.
     */
    private val rawPendingCode = MutableStateFlow(prefs.getString("code", null))
    val pendingCode: StateFlow<String?> = rawPendingCode.asStateFlow()
    private val rawPendingUrl = MutableStateFlow(prefs.getString("url", null))

    /** The accepted link and its code, as MainActivity keys the navigation tree on them. */
    val pendingUrl: StateFlow<String?> = rawPendingUrl.asStateFlow()
    /**
     * Same flow as pendingCode, not a separate value.
     */
    val pendingId: StateFlow<String?> get() = pendingCode

    fun clearPendingCode() {
        prefs.edit().remove("code").apply()
        rawPendingCode.value = null
        prefs.edit().remove("url").apply()
        rawPendingUrl.value = null
    }

    /**
     * Any rejection returns false and leaves the stored code and link as they were.
     */
    fun handleInviteUri(text: String, bundledInviteUrl: String? = null): Boolean {
        // A string that fails to parse is rejected rather than thrown.
        val parsed = runCatching { Uri.parse(text) }.getOrNull() ?: return false
        val customScopeValid = parsed.scheme == AppConfig.appScheme() &&
            parsed.host == "invite" &&
            parsed.path.orEmpty().isEmpty()
        val bundledInviteValid = bundledInviteUrl?.let { configURI ->
            val configured = Uri.parse(configURI)
            parsed.scheme == configured.scheme &&
                (parsed.scheme == "https" || (AppConfig.isDebug() && parsed.scheme == "http")) &&
                parsed.host == configured.host &&
                parsed.port == configured.port &&
                parsed.path == "/invite.html" &&
                parsed.userInfo == null &&
                parsed.fragment == null
        } ?: false
        if (!customScopeValid && !bundledInviteValid) return false
        // Zero or repeated code parameters are both rejected.
        if (parsed.getQueryParameters("code").size != 1) return false
        val pendingCode = parsed.getQueryParameter("code") ?: return false
        // matches needs the whole string to be six digits, so "12345" and "1234567" both fail.
        if (!Regex("[0-9]{6}").matches(pendingCode)) return false
        prefs.edit().putString("code", pendingCode).apply()
        rawPendingCode.value = pendingCode
        prefs.edit().putString("url", text).apply()
        rawPendingUrl.value = text
        return true
    }

    fun setPendingCode(uri: String) = handleInviteUri(uri)
}
