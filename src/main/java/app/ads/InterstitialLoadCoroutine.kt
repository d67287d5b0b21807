/*
 * Loads a full-screen interstitial and shows it at once, suspending until it is closed, fails, or
 * times out. A watchdog child job destroys the ad and fails with a timeout unless playback has
 * started. A successful load shows the ad only if it reports ready, and otherwise ends as no fill.
 * Callbacks that can end the request catch any Throwable, log it, and finish with a generic load
 * failure, while a close after the ad was shown resolves AdGranting.
 */
package app.ads

import android.app.Activity
import android.util.Log
import app.model.AdSlot
import app.model.LockedUiConstraints
import com.windmill.sdk.WindMillError
import com.windmill.sdk.interstitial.WMInterstitialAd
import com.windmill.sdk.interstitial.WMInterstitialAdListener
import com.windmill.sdk.interstitial.WMInterstitialAdRequest
import com.windmill.sdk.models.AdInfo
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import reward.AdResult

internal suspend fun loadInterstitial(
    activity: Activity,
    adRequest: AdSlot,
    placementId: String,
    trace: AdEventTracker?
): AdResult = coroutineScope {
    suspendCancellableCoroutine<AdResult> { cont ->
        val interstitialAd = WMInterstitialAd(
            activity,
            WMInterstitialAdRequest(adRequest.code, placementId, HashMap())
        )
        val finish = createInitCallback(cont)
        var shown = false
        // As a child of coroutineScope, the function returns only after this job ends or is
        // cancelled, so terminal callbacks cancel it.
        val watch = launch {
            delay(LockedUiConstraints.adLoadTimeoutMs())
            if (shown) return@launch
            interstitialAd.destroy(); trace?.record("timeout")
            finish(AdResult.AdError("广告加载超时，请稍后再试"))
        }
        interstitialAd.setInterstitialAdListener(object : WMInterstitialAdListener {
            override fun onInterstitialAdLoadSuccess(callbackPlacementId: String?) {
                try {
                    // A success that arrives after the continuation ended, for example after the
                    // timeout destroyed the ad, is ignored.
                    if (!cont.isActive) return
                    trace?.record("loaded", extra = JSONObject().put("callback_placement_id", callbackPlacementId))
                    // A load callback can arrive without a playable ad; that case ends as no_fill
                    // rather than as a load error.
                    if (!interstitialAd.isReady) {
                        watch.cancel(); interstitialAd.destroy(); trace?.record("no_fill")
                        finish(AdResult.AdError("暂时没有可播放的广告，请稍后再试"))
                        return
                    }
                    // The watchdog keeps running until play start, so a show that never begins
                    // still times out.
                    interstitialAd.showAd(activity, HashMap())
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "插屏加载成功 回调抛出异常，本次广告按失败处理", e)
                    finish(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }

            override fun onInterstitialAdPlayStart(info: AdInfo?) {
                try {
                    trace?.record("shown", info); shown = true; watch.cancel()
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "插屏展示 回调抛出异常，本次广告按失败处理", e)
                    finish(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }

            // Clicks and play end only record; neither finishes the request.
            override fun onInterstitialAdClicked(info: AdInfo?) { trace?.record("clicked", info) }

            override fun onInterstitialAdClosed(info: AdInfo?) {
                try {
                    // Close grants whether or not play end was seen.
                    trace?.record("closed", info); watch.cancel(); interstitialAd.destroy(); finish(AdResult.AdGranting)
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "插屏关闭 回调抛出异常，本次广告按失败处理", e)
                    finish(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }

            override fun onInterstitialAdPlayEnd(info: AdInfo?) {
                trace?.record("completed", info)
            }

            override fun onInterstitialAdPlayError(error: WindMillError?, callbackPlacementId: String?) {
                try {
                    interstitialAd.destroy()
                    trace?.record(
                        "show_failed",
                        error = error,
                        extra = JSONObject().put("callback_placement_id", callbackPlacementId)
                    )
                    watch.cancel()
                    val message = ErrorMapper.errorMessage(error)
                    finish(AdResult.AdError(message))
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "插屏展示失败 回调抛出异常，本次广告按失败处理", e)
                    finish(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }

            // Unlike a play error, which records the fixed event "show_failed", a load error is
            // recorded under the code mapped from the SDK error.
            override fun onInterstitialAdLoadError(error: WindMillError?, callbackPlacementId: String?) {
                try {
                    interstitialAd.destroy()
                    trace?.record(
                        ErrorMapper.errorCode(error),
                        error = error,
                        extra = JSONObject().put("callback_placement_id", callbackPlacementId)
                    )
                    watch.cancel()
                    val message = ErrorMapper.errorMessage(error)
                    finish(AdResult.AdError(message))
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "插屏加载失败 回调抛出异常，本次广告按失败处理", e)
                    finish(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }
        })
        // Cancellation stops the watchdog and destroys the ad.
        cont.invokeOnCancellation { trace?.record("cancelled"); watch.cancel(); interstitialAd.destroy() }
        // Loading starts only after the listener and the cancellation hook are set.
        interstitialAd.loadAd()
    }
}
