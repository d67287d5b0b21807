/*
 * Decides whether an ad slot may be shown right now. It returns null when ready, or an AdResult
 * saying why not. checkAdReady goes through a fixed order: privacy consent, user id, ad config
 * load, slot match, platform check, eligibility, and finally one-time SDK setup. initAdSdk bounds
 * setup with a timeout, and startInit turns the SDK's init listener into a suspending call. SDK
 * setup is run under a mutex and guarded twice by the privacyAgreed flag, so it completes
 * successfully at most once per instance.
 */
package app.ads

import android.content.Context
import app.auth.AdsRepository
import app.auth.AuthService
import app.bootstrap.Result
import app.config.AppConfig
import app.invite2.AdSession
import app.model.AdEligibility
import app.model.AdSlot
import com.windmill.sdk.WMAdConfig
import com.windmill.sdk.WindMillAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import reward.AdResult
import reward.ReadyGuard

/**
 * Windmill 广告平台管理器
 */
class AdManager(
    private val context: Context,
    private val ads: AdsRepository,
    private val auth: AuthService,
    private val session: AdSession
) {
    /**
     * Set to true only after SDK setup succeeds, and nothing in this class resets it. A failed
     * setup leaves it false, so the next check retries.
     */
    private var privacyAgreed = false
    /**
     * Holds the uid from the latest check that passed eligibility. It is assigned before SDK
     * setup, so it is updated even if setup then fails.
     */
    var userId: String? = null
        private set
    /**
     * Lets only one coroutine run initAdSdk at a time.
     */
    private val mutex = Mutex()

    /**
     * 检查广告是否就绪，返回 null 表示就绪，否则返回错误结果
     */
    suspend fun checkAdReady(adType: AdSlot): AdResult? = withContext(Dispatchers.Default) {
        // The block yields null for ready or a specific AdResult. The AdError passed here is
        // ReadyGuard's fallback result.
        ReadyGuard.run("广告就绪检查", AdResult.AdError("广告初始化失败，请稍后再试")) {
            if (!AdPrivacyUtils.isPrivacyAccepted(session)) {
                return@run AdResult.AdFailure("请先阅读并同意当前隐私协议")
            }

            val uid = fetchUserId()
                ?: return@run AdResult.AdFailure("账号信息未就绪，请稍后重试")
            // Captured before the suspending config load so that a session change during the load
            // can be detected afterwards.
            val generation = session.sessionVersion()
            val configResp = ads.loadConfig()
            val cfg = (configResp as? Result.Success)?.value
                ?: return@run AdResult.AdFailure("广告配置暂不可用，请稍后重试")
            // If the session version or user id changed while loadConfig suspended, the config may
            // belong to another account. The check then fails instead of using it.
            if (generation != session.sessionVersion() || uid != session.userId()) {
                return@run AdResult.AdFailure("账号信息未就绪，请稍后重试")
            }
            val entry = cfg.findMatchingSlot(adType)
                ?: return@run AdResult.AdFailure("该广告暂不可用，请稍后再试")

            // Only slot entries whose platform code is "tobid" go through this SDK. Any other code
            // is reported as unavailable.
            if (entry.platformCode != "tobid") {
                return@run AdResult.AdFailure("该广告暂不可用，请稍后再试")
            }

            // A non-null reason is returned to the caller as the failure message.
            val blocked = AdEligibility.getBlockReason(entry, session, cfg.strategy, false)
            if (blocked != null) {
                return@run AdResult.AdFailure(blocked)
            }

            userId = uid
            WindMillAd.sharedAds().setUserId(uid)

            // Fast path that skips the lock once setup has already succeeded.
            if (privacyAgreed) return@run null

            val appId = AppConfig.getInstance().productId
            if (appId.isBlank()) {
                return@run AdResult.AdError("广告平台未配置完整，请联系客服")
            }

            mutex.withLock {
                // Checked again under the lock, because another coroutine may have finished setup
                // while this one waited. Without this second check, setup would run twice.
                if (privacyAgreed) return@run null
                val initError = initAdSdk(appId)
                if (initError != null) return@run AdResult.AdError(initError)
                privacyAgreed = true
            }
            null
        }
    }

    /**
     * 启动广告 SDK 初始化
     */
    private suspend fun startInit(ad: WindMillAd, appId: String): Boolean {
        // tryCont resumes at most once. A second listener callback, or one arriving after the
        // timeout has cancelled the wait, is therefore ignored.
        return suspendCancellableCoroutine { cont ->
            val tryCont = AdPrivacyUtils.createInitCallback(cont)
            val adConfig = WMAdConfig.Builder()
                .appId(appId)
                .build()
            ad.startWithAppId(
                context,
                appId,
                adConfig,
                object : WindMillAd.WindMillAdInitListener {
                    override fun onInitSuccess() {
                        tryCont(true)
                    }

                    // The error code and message are dropped, so callers only see false.
                    override fun onInitFailed(error: Int, message: String?) {
                        tryCont(false)
                    }
                }
            )
        }
    }

    /**
     * 初始化 Windmill 广告 SDK，成功返回 null，否则返回错误信息
     */
    private suspend fun initAdSdk(appId: String): String? {
        val ad = WindMillAd.sharedAds()
        ad.setDebugEnable(false)

        // When the SDK already reports it is initialized, only the two settings are applied and no
        // listener is awaited.
        if (ad.isInit()) {
            ad.setPersonalizedAdvertisingOn(true)
            ad.setAdult(true)
            return null
        }

        // After 12,000 ms this yields null and cancels the wait. The when below therefore sees
        // null for a timeout, false for a reported failure and true for success.
        val success = withTimeoutOrNull(12_000L) {
            startInit(ad, appId)
        }

        return when (success) {
            null -> "广告初始化超时，请稍后再试"
            false -> "广告初始化失败，请稍后再试"
            true -> {
                ad.setPersonalizedAdvertisingOn(true)
                ad.setAdult(true)
                null
            }
        }
    }

    /**
     * 获取 userId，优先使用会话中的值，否则从服务端拉取
     */
    private suspend fun fetchUserId(): String? {
        // A blank session id counts as absent. A failed or blank server sync gives null, which
        // checkAdReady turns into an account-not-ready failure.
        session.userId()?.takeIf { it.isNotBlank() }?.let { return it }
        return when (val accountResult = auth.syncAccount()) {
            is Result.Success -> accountResult.value.id.takeIf { it.isNotBlank() }
            is Result.Failure -> null
        }
    }

    companion object
}
