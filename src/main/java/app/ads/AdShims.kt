/*
 * Gives the ad code its alternate names for ad, session, config and auth types and members. These
 * are type aliases, extension members that read one property or call one method, and ErrorMapper.
 * ErrorMapper turns an ad SDK load error into the event name and the user message. Nothing here
 * keeps state, and each call goes straight to the declaration it names.
 */
package app.ads

import app.auth.AuthService
import app.bootstrap.Result
import app.config.AppConfig
import app.invite2.AdSession as SessionStore
import app.model.AdSlot
import app.model.AdType
import app.model.AppMe
import app.model.BrandStyle
import app.model.ClientConfig
import app.model.LockedUiConstraints
import com.windmill.sdk.WindMillError
import com.windmill.sdk.splash.WMSplashAd
import com.windmill.sdk.natives.WMNativeAd
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import org.json.JSONObject
import reward.AdResult
import reward.RewardGate

// The names the ad code calls, each delegating to the one real declaration.

typealias AdHelper = AdManager
typealias AdDisplayRegistry = RewardGate
typealias AdExecution = AdEventQueue
typealias AdSession = SessionStore
internal typealias SplashAdCallback = SplashAdListener

/** 广告 SDK 错误 → 上报事件名与用户提示。 */
internal object ErrorMapper {
    /** A load callback error is recorded as load_failed; the raw code goes with the event. */
    fun toEventName(error: WindMillError?): String = "load_failed"

    /**
     * A known error puts its SDK code into the text: errorCode 123 gives 广告加载失败（123），请稍后再试. A null
     * error gives the same sentence without a code.
     */
    fun toMessage(error: WindMillError?): String =
        if (error == null) "广告加载失败，请稍后再试" else "广告加载失败（${error.errorCode}），请稍后再试"

    /**
     * toCode and errorCode return the same fixed event name as toEventName, not the SDK's numeric
     * code; errorMessage returns toMessage's text.
     */
    fun toCode(error: WindMillError?): String = toEventName(error)
    fun errorCode(error: WindMillError?): String = toEventName(error)
    fun errorMessage(error: WindMillError?): String = toMessage(error)
}

/** Holder under which some callers reach the ad error mapper. */
internal object Session {
    /**
     * Qualified so this member is this package's ad mapper and not app.api.ErrorMapper, which maps
     * API errors.
     */
    val ErrorMapper = app.ads.ErrorMapper
}

internal val LockedUiConstraints.shared: LockedUiConstraints get() = this
internal fun LockedUiConstraints.adLoadTimeoutMs(): Long = adLoadingTimeoutMs

internal fun <T> createInitCallback(cont: CancellableContinuation<T>): (T) -> Unit = AdPrivacyUtils.createInitCallback(cont)
/**
 * Same helper as createInitCallback, under a second name.
 */
internal fun <T> resumeOnce(cont: CancellableContinuation<T>): (T) -> Unit = AdPrivacyUtils.createInitCallback(cont)

internal suspend fun watchSplash(ad: WMSplashAd, tracker: AdEventTracker?, callback: (AdResult) -> Unit) =
    splashTimeoutTask(ad, tracker, callback)

/**
 * Returns the release action without running it; the caller invokes it later.
 */
internal fun NativeCancelAction(timeout: Job, nativeAd: WMNativeAd, lease: RewardGate.GateLease, finish: (AdResult) -> Unit): () -> Unit =
    nativeReleaseAction(timeout, nativeAd, lease, finish)

internal val AdType.typeCode: String get() = code
internal val AdSlot.placementId: String get() = code

internal fun AppConfig.getInstance(): AppConfig = this
internal fun SessionStore.userId(): String? = userId
internal fun SessionStore.currentOwner(): String? = currentUserId()
internal fun SessionStore.accountFlag(): Boolean? = isGuest
internal fun SessionStore.currentToken(): String? = sessionKey
internal fun SessionStore.consentMap(): Map<String, String?> = agreedVersions()
internal suspend fun AuthService.syncAccount(): Result<AppMe> = me()

internal fun ClientConfig.Companion.parse(json: JSONObject?, ui: BrandStyle): ClientConfig = fromJson(json, ui)
internal fun BrandStyle.Companion.emptyStyle(): BrandStyle = DEFAULT
