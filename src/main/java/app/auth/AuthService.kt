package app.auth

import app.api.ApiClient
import app.api.ApiException
import app.api.apiResult
import app.bootstrap.Result
import app.config.AppConfig
import app.invite2.AdSession
import app.invite2.SessionState
import app.model.AppMe
import app.model.AppSession
import app.model.JsonHelper
import app.risk.RiskSignalDetector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.Base64

/** What AdManager needs of the auth service: the signed-in user, fetched and stored. */
interface AuthService {
    suspend fun me(): Result<AppMe>
}

/**
 * Every sign-in path (guest, phone and establishSession) goes through saveSession, which checks
 * the reply and writes credentials into AdSession. After that, me() and updateProfile fill in the
 * user fields and push the profile into SessionState.
 */
class DefaultAuthService(
    private val api: ApiClient,
    private val session: AdSession,
    private val entitlements: SessionState,
    private val device: RiskSignalDetector
) : AuthService {

    /**
     * Only refreshSession takes this lock, so concurrent refreshes run one at a time. Direct calls
     * to loginAsGuest or phoneSession do not wait on it.
     */
    private val mutex = Mutex()

    private fun saveSession(appSession: AppSession) {
        // A reply with a blank token or user id is rejected before anything is stored, so
        // AdSession is never half written.
        if (appSession.accessToken.isBlank() || appSession.user.id.isBlank()) {
            throw ApiException(-2, "会话响应异常，请重试")
        }
        val user = appSession.user
        // Entitlements are cleared only when the incoming user differs from the stored one. For
        // example, stored "u1" and incoming "u2" resets them, while the same "u1" keeps them.
        if (session.userId != user.id) entitlements.reset()
        session.lastAuthError = null
        session.saveCredentials(
            channelIdentity = user.id.takeIf { !it.isBlank() },
            token = appSession.accessToken.takeIf { !it.isBlank() },
            // The session's user carries no entitlements or level; me() fills them in.
            state = emptyMap(),
            nickname = user.nickname,
            accessTier = null,
            avatarUrl = user.avatarUrl
        )
    }

    suspend fun refreshSession(userId: String) {
        mutex.withLock {
            // A stored user other than userId keeps its session; otherwise start over as guest.
            if (session.storedUserId.isNullOrBlank() || session.storedUserId == userId) {
                // A block reason aborts the refresh with code 20010 before clear(), so the stored
                // credentials stay in place.
                session.blockReason?.let { throw ApiException(20010, it) }
                // Clearing and resetting happen before the guest login, so if that login fails the
                // old user's credentials and entitlements are already gone.
                session.clear()
                entitlements.reset()
                // A Failure is rethrown, so refreshSession reports errors as exceptions rather
                // than as a Result; withLock releases the mutex either way.
                when (val result = loginAsGuest()) {
                    is Result.Success -> {}
                    is Result.Failure -> throw result.error
                }
            }
        }
    }

    suspend fun loginAsGuest(): Result<AppSession> = apiResult {
        // This is the same block check as in refreshSession, but here apiResult turns the
        // exception into a Failure.
        session.blockReason?.let { throw ApiException(20010, it) }
        val body = JSONObject()
            .put("platform", "android")
            .put("channel", AppConfig.channel)
        val payload = device.addSignals(body)
        val json = api.post("/app/auth/guest", payload)
        // A reply that is not a JSONObject reaches AppSession.parse as null.
        val appSession = AppSession.parse(json as? JSONObject)
        saveSession(appSession)
        appSession
    }

    suspend fun phoneSession(
        phone: String,
        code: String? = null,
        password: String? = null,
        nickname: String? = null
    ): Result<AppSession> = apiResult {
        val body = JSONObject().put("phone", phone).put("channel", AppConfig.channel)
        // Only non-null optional fields are sent, so one call covers login by SMS code, by
        // password, or sign-up with a nickname.
        if (code != null) body.put("sms_code", code)
        if (password != null) body.put("password", password)
        if (nickname != null) body.put("nickname", nickname)
        val payload = device.addSignals(body)
        val json = api.post("/app/auth/phone", payload)
        val appSession = AppSession.parse(json as? JSONObject)
        saveSession(appSession)
        appSession
    }

    suspend fun sendSmsCode(phone: String, scene: String): Result<Unit> = apiResult {
        api.post("/app/auth/sms/send", JSONObject().put("phone", phone).put("scene", scene))
        Unit
    }

    override suspend fun me(): Result<AppMe> = apiResult {
        val json = api.getJsonObject("/app/me")
        val me = AppMe.parse(json)
        if (me.id.isBlank()) throw ApiException(-2, "账户响应异常，请重试")
        // Once a user id is stored, a different id from the server fails instead of replacing it.
        // While session.userId is null, the first me() adopts whatever non-blank id comes back.
        if (session.userId != null && session.userId != me.id) throw ApiException(-2, "账户响应不一致，请重试")
        session.userId = me.id.takeIf { !it.isBlank() }
        session.isGuest = me.isGuest
        session.phone = me.phone
        session.nickname = me.nickname
        // The profile reaches the entitlements only after the session fields are written.
        entitlements.applyProfile(me)
        me
    }

    suspend fun updateProfile(nickname: String, resetRandomName: Boolean = false): Result<AppMe> = apiResult {
        val body = JSONObject().put("nickname", nickname).put("reset_avatar", resetRandomName)
        val json = api.patch("/app/me", body)
        val me = AppMe.parse(json as? JSONObject)
        // Unlike me(), this also fails when no user id is stored, because null never equals a
        // non-blank parsed id.
        if (me.id.isBlank() || session.userId != me.id) throw ApiException(-2, "账户响应不一致，请重试")
        // A blank nickname is stored as null.
        session.nickname = me.nickname.takeIf { !it.isBlank() }
        entitlements.applyProfile(me)
        me
    }

    suspend fun uploadAvatar(imageBytes: ByteArray): Result<String> = apiResult {
        val encoded = Base64.getEncoder().encodeToString(imageBytes)
        val body = JSONObject().put("data", encoded)
        val json = api.postForJsonObject("/app/me/avatar", body)
        val url = JsonHelper.optNonBlankString(json, "avatar_url")
        // A missing or blank avatar_url is an error, so a Success always carries a non-blank URL.
        if (url.isNullOrBlank()) throw ApiException(-2, "头像上传结果异常，请重试")
        url
    }

    suspend fun verifyRealName(name: String, idCard: String): Result<Unit> = apiResult {
        api.post("/app/me/real-name", JSONObject().put("name", name).put("id_card", idCard))
        Unit
    }

    suspend fun logout(): Result<Unit> = apiResult {
        // This only calls the server; nothing in AdSession or SessionState is cleared here.
        api.post("/app/auth/logout", JSONObject())
        Unit
    }

    suspend fun deleteMe(): Result<Unit> = apiResult {
        api.delete("/app/me")
        Unit
    }

    /**
     * This stores a session obtained elsewhere, without a network call. Only ApiException from
     * validation is turned into a Failure; any other exception propagates.
     */
    fun establishSession(appSession: AppSession) = try {
        saveSession(appSession)
        Result.Success(Unit)
    } catch (apiException: ApiException) {
        Result.Failure(apiException)
    }

    // The account calls under the names the screens use.
    suspend fun syncAccount() = me()
    /**
     * syncAccount, fetchMe and fetch all return exactly what me() returns.
     */
    suspend fun fetchMe() = me()
    suspend fun fetch() = me()
    /**
     * The phone login sends an SMS code only, with no password or nickname.
     */
    suspend fun loginWithPhone(phone: String, smsCode: String) = phoneSession(phone, smsCode)
}
