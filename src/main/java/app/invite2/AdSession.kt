package app.invite2

import android.content.Context
import android.util.AtomicFile
import app.util.DateFormatter
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** RealtimeSocket, SessionState and StyleCache name the session store Session. */
typealias Session = AdSession

/**
 * The persisted session store: token and user of the current session, the cached client
 * config, legal texts and entitlements, the agreed legal versions, ad show counters and search
 * history. Every change is written to SharedPreferences at once. version goes up whenever the
 * credentials change or are cleared, so a snapshot of it tells whether the session moved on.
 */
class AdSession(context: Context) {
    enum class Destination { Shop, Search }

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val cache = AtomicFile(File(context.filesDir, "brand-style.json"))
    private val lock = Any()

    private fun str(key: String): String? = prefs.getString(key, null)
    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    private fun strList(key: String): List<String> {
        val array = str(key)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }
    private fun putList(key: String, list: List<String>?) = put(key, list?.let { JSONArray(it).toString() })
    private val version = MutableStateFlow(prefs.getLong("version", 0L))

    /** sessionVersion() as a flow, for UI that restarts when the session changes. */
    val versionFlow: StateFlow<Long> = version.asStateFlow()

    var userId: String? get() = str("user_id"); set(value) = put("user_id", value)
    val storedUserId: String? get() = userId
    @get:JvmName("guest")
    var isGuest: Boolean get() = prefs.getBoolean("is_guest", true); set(value) = prefs.edit().putBoolean("is_guest", value).apply()
    var phone: String? get() = str("phone"); set(value) = put("phone", value)
    var nickname: String? get() = str("nickname"); set(value) = put("nickname", value)
    val avatarUrl: String? get() = str("avatar_url")
    val level: String? get() = str("level")
    var clientConfigJson: String? get() = str("client_config"); set(value) = put("client_config", value)
    var legalJson: String? get() = str("legal"); set(value) = put("legal", value)
    /** Set when the server reports the account banned (20010); the refresh refuses to start a guest session while it is set. */
    var blockReason: String? get() = str("block_reason"); set(value) = put("block_reason", value)
    var lastAuthError: String? get() = str("last_auth_error"); set(value) = put("last_auth_error", value)
    /** The realtime channel's stop reason (session revoked, account disabled). */
    var errorMessage: String? get() = str("error_message"); set(value) = put("error_message", value)

    fun currentUserId(): String? = userId
    fun userId(): String? = userId
    fun accountId(): String? = userId
    fun authToken(): String = str("token").orEmpty()
    val sessionKey: String? get() = str("token")
    fun sessionVersion(): Long = prefs.getLong("version", 0L)
    fun revision(): Long = sessionVersion()
    fun currentStamp(): Long = sessionVersion()
    fun isBlocked(): Boolean = blockReason != null

    fun configJson(): String? = clientConfigJson
    fun entitlementsJson(): String? = str("entitlements")
    fun saveEntitlementsJson(json: String?) = put("entitlements", json)

    fun saveCredentials(
        channelIdentity: String?,
        token: String?,
        state: Map<String, Boolean>,
        nickname: String?,
        accessTier: String?,
        avatarUrl: String?,
    ) {
        prefs.edit()
            .putString("user_id", channelIdentity)
            .putString("token", token)
            .putString("entitlements", JSONObject(state).toString())
            .putString("nickname", nickname)
            .putString("level", accessTier)
            .putString("avatar_url", avatarUrl)
            .putLong("version", sessionVersion() + 1)
            .apply()
        version.value = sessionVersion()
    }

    /** Drops the session (token, user, entitlements, block and error state); agreed versions, counters and history stay. */
    fun clear() {
        val edit = prefs.edit()
        listOf(
            "user_id", "token", "is_guest", "phone", "nickname", "avatar_url", "level", "entitlements",
            "block_reason", "last_auth_error", "error_message",
        ).forEach { edit.remove(it) }
        edit.putLong("version", sessionVersion() + 1).apply()
        version.value = sessionVersion()
    }

    /** Every setter already writes through; this waits for the writes to reach the disk. */
    fun persist() {
        prefs.edit().commit()
    }

    fun sessionLock(): Any = lock
    fun cacheFile(): AtomicFile = cache

    /* ── legal versions the user agreed to, onboarding guidance ── */

    /** Agreement code → the consent key (version) the user agreed to. */
    fun agreedVersions(): Map<String, String?> {
        val obj = str("agreed_versions")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        return obj.keys().asSequence().associateWith { obj.optString(it) }
    }

    fun saveAgreedVersions(versions: Map<String, String?>) = put("agreed_versions", JSONObject(versions).toString())
    fun isGuidanceCompleted(): Boolean = prefs.getBoolean("guidance_completed", false)
    /** False when the flag could not be written. */
    fun markGuidanceCompleted(): Boolean = prefs.edit().putBoolean("guidance_completed", true).commit()

    /* ── ad show counters, per day (yyyy-MM-dd) and slot ── */

    fun markShown(slotCode: String, nowMillis: Long = System.currentTimeMillis()) {
        val day = DateFormatter.format(nowMillis)
        prefs.edit()
            .putInt("shown:$day", countShownToday(day) + 1)
            .putInt("shown:$day:$slotCode", countSlotShownToday(slotCode, day) + 1)
            .putLong("shown_at:$slotCode", nowMillis)
            .apply()
    }

    fun countShownToday(day: String): Int = prefs.getInt("shown:$day", 0)
    fun countSlotShownToday(slotCode: String, day: String): Int = prefs.getInt("shown:$day:$slotCode", 0)
    fun lastShownAt(slotCode: String): Long = prefs.getLong("shown_at:$slotCode", 0L)

    /* ── search history, newest first, at most 10 ── */

    fun getHistory(destination: Destination): List<String> = strList("history:${destination.name}")

    fun addToHistory(keyword: String, destination: Destination) {
        if (keyword.isBlank()) return
        putList("history:${destination.name}", (listOf(keyword) + getHistory(destination).filter { it != keyword }).take(10))
    }

    fun clearHistory(destination: Destination) = putList("history:${destination.name}", null)

    /* ── per user: reward ledger ids still to check, and ids already shown ── */

    fun rewardsFor(profileId: String): List<String> = strList("rewards:$profileId")
    fun putRewards(profileId: String, ledgerIds: List<String>) = putList("rewards:$profileId", ledgerIds)
    fun isShown(profileId: String, id: String): Boolean = id in strList("shown_ids:$profileId")

    /** Records id as shown for the user; false when it already was, so each is shown once. */
    fun markShown(profileId: String, id: String): Boolean {
        if (isShown(profileId, id)) return false
        putList("shown_ids:$profileId", strList("shown_ids:$profileId") + id)
        return true
    }

    /* ── the same data under the names other files read it by ── */

    val accountId: String? get() = userId
    val id: String? get() = userId
    fun isGuest(): Boolean = isGuest
    fun version(): Long = sessionVersion()
    fun activeKey(): String? = userId
    fun currentAccount(): String? = userId
    fun currentAccountKey(): String? = userId
    fun currentOwner(): String? = userId
    fun accountFlag(): String? = userId
    fun pendingId(): String? = userId
    fun currentToken(): String? = sessionKey
    fun consentMap(): Map<String, String?> = agreedVersions()
    fun clearSession() = clear()
    fun countFor(slotCode: String, day: String): Int = countSlotShownToday(slotCode, day)
    fun dayCount(day: String): Int = countShownToday(day)
    fun lastTime(slotCode: String): Long = lastShownAt(slotCode)
    fun todayCount(slotCode: String): Int = countSlotShownToday(slotCode, DateFormatter.format(System.currentTimeMillis()))

    // The new-user reward prompt is shown once per account and session.
    val inviteCode: String? get() = userId
    val lastSeen: Long get() = sessionVersion()
    val rewardFlow: StateFlow<Long> get() = versionFlow
    fun isInviteCodeUsed(code: String): Boolean = isShown(code, "new_user_reward")
    fun bindInviteCode(code: String): Boolean = markShown(code, "new_user_reward")

    // Requests saved before they are sent, so a retry after a crash reuses the same idempotency key.
    fun loadPendingRequest(kind: String, userNo: String?, accountKey: String?): JSONObject? =
        str("pending:$kind:$userNo:$accountKey")?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** False when the request could not be written. */
    fun savePendingRequest(kind: String, userNo: String?, accountKey: String?, request: JSONObject?): Boolean =
        prefs.edit().putString("pending:$kind:$userNo:$accountKey", request?.toString()).commit()

    fun findPendingOrder(productId: String, userId: String?): JSONObject? = loadPendingRequest("order", productId, userId)
    fun savePendingOrder(productId: String, userId: String?, request: JSONObject?): Boolean =
        savePendingRequest("order", productId, userId, request)

    // Settings: the reader's text scale and the two sound switches.
    fun readerScale(): Float = prefs.getFloat("reader_scale", 1f)
    fun setFontScale(value: Float) = prefs.edit().putFloat("reader_scale", value).apply()
    fun clickSound(): Boolean = prefs.getBoolean("click_sound", true)
    fun setAutoUpdate(enabled: Boolean) = prefs.edit().putBoolean("click_sound", enabled).apply()
    fun rewardSound(): Boolean = prefs.getBoolean("reward_sound", true)
    fun setNotifications(enabled: Boolean) = prefs.edit().putBoolean("reward_sound", enabled).apply()

    companion object {
        fun loadHistory(session: AdSession): List<String> = session.getHistory(Destination.Search)
        fun clearHistory(session: AdSession) = session.clearHistory(Destination.Search)
        fun saveKeyword(session: AdSession, keyword: String) = session.addToHistory(keyword, Destination.Search)
    }
}
