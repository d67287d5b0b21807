/*
 * Loads a rewarded video for a slot and shows it as soon as it is ready, suspending until the ad's
 * events produce an AdResult. The SDK listener, a timeout job launched in the surrounding
 * coroutineScope and a cancellation handler share the ad instance and local flags. Each of them
 * ends the attempt by passing a result to a callback built from the continuation. Reward state
 * recorded during playback decides the result once the ad is closed.
 */
package app.ads

import android.app.Activity
import android.util.Log
import app.model.AdSlot
import app.model.LockedUiConstraints
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.reward.WMRewardAd
import com.windmill.sdk.reward.WMRewardAdListener
import com.windmill.sdk.reward.WMRewardAdRequest
import com.windmill.sdk.reward.WMRewardInfo
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import reward.AdResult
import java.util.HashMap

internal suspend fun rewardLoad(
    activity: Activity,
    slot: AdSlot,
    placementId: String,
    tracker: AdEventTracker?
) = coroutineScope {
    suspendCancellableCoroutine<AdResult> { cont ->
        val ad = WMRewardAd(activity, WMRewardAdRequest(slot.code, placementId, HashMap()))
        val callback = AdPrivacyUtils.createInitCallback(cont)
        // Set when playback starts; the timer checks it so that an ad that is already playing is
        // not destroyed.
        var shown = false
        var rewarded = false
        // Holds the reward's trans_id when it is non-blank; at close it takes precedence over the
        // tracker's requestId.
        var rewardId: String? = null

        // Counts adLoadingTimeoutMs from the start of loading, not from load success, so a ready
        // ad keeps the timer running until playback starts; most terminal paths cancel it.
        val timeout = launch {
            delay(LockedUiConstraints.shared.adLoadingTimeoutMs)
            if (!shown) {
                ad.destroy()
                tracker?.track("timeout")
                callback(AdResult.AdError("广告加载超时，请稍后再试"))
            }
        }

        ad.setRewardAdListener(object : WMRewardAdListener {
            override fun onVideoAdLoadSuccess(p0: String) {
                try {
                    // Skips showing when the continuation has already ended, for example after the
                    // timeout or a cancellation fired first.
                    if (cont.isActive) {
                        tracker?.track(
                            "loaded",
                            extra = JSONObject().put("callback_placement_id", p0)
                        )
                        // A load success can still leave isReady false; that case is treated as no
                        // fill and ends the attempt with an error instead of calling showAd.
                        if (!ad.isReady) {
                            timeout.cancel()
                            tracker?.track("no_fill")
                            callback(AdResult.AdError("暂时没有可播放的广告，请稍后再试"))
                        } else {
                            ad.showAd(activity, HashMap())
                        }
                    }
                } catch (e: Throwable) {
                    // An exception inside a wrapped handler is logged and turned into a generic
                    // AdError instead of propagating into the SDK; every wrapped handler below
                    // follows the same pattern.
                    Log.e("ad-sdk", "激励视频加载成功 回调抛出异常，本次广告按失败处理", e)
                    callback(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }

            override fun onVideoAdLoadError(p0: WindMillError, p1: String) {
                try {
                    tracker?.track(
                        Session.ErrorMapper.toEventName(p0),
                        error = p0,
                        extra = JSONObject().put("callback_placement_id", p1)
                    )
                    timeout.cancel()
                    callback(AdResult.AdError(Session.ErrorMapper.toMessage(p0)))
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "激励视频加载失败 回调抛出异常，本次广告按失败处理", e)
                    callback(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }

            override fun onVideoAdPlayStart(p0: AdInfo) {
                try {
                    tracker?.track("shown", p0)
                    shown = true
                    // Once playback begins, the loading timeout no longer applies, so a long video
                    // is not cut off by it.
                    timeout.cancel()
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "激励视频开播 回调抛出异常，本次广告按失败处理", e)
                    callback(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }

            // Completion and clicks are only reported and do not affect the result.
            override fun onVideoAdPlayEnd(p0: AdInfo) {
                tracker?.track("completed", p0)
            }

            override fun onVideoAdClicked(p0: AdInfo) {
                tracker?.track("clicked", p0)
            }

            override fun onVideoAdPlayError(p0: WindMillError, p1: String) {
                try {
                    tracker?.track(
                        "show_failed",
                        error = p0,
                        extra = JSONObject().put("callback_placement_id", p1)
                    )
                    timeout.cancel()
                    callback(AdResult.AdError(Session.ErrorMapper.toMessage(p0)))
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "激励视频播放失败 回调抛出异常，本次广告按失败处理", e)
                    callback(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }

            override fun onVideoRewarded(p0: AdInfo, p1: WMRewardInfo?) {
                try {
                    tracker?.track("rewarded", p0, rewardInfo = p1)
                    rewarded = true
                    // A blank trans_id becomes null, so the close handler falls back to the
                    // tracker's requestId.
                    rewardId = p1?.trans_id?.takeIf { !it.isBlank() }
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "激励视频发奖 回调抛出异常，本次广告按失败处理", e)
                    callback(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }

            override fun onVideoAdClosed(p0: AdInfo) {
                try {
                    tracker?.track("closed", p0)
                    timeout.cancel()
                    // Example: a reward with trans_id "t1" yields AdRetryable("t1"). A reward with
                    // a blank trans_id yields AdRetryable(tracker?.requestId), which is null when
                    // there is no tracker. Closing before any reward yields AdIncomplete.
                    callback(if (rewarded) AdResult.AdRetryable(rewardId ?: tracker?.requestId) else AdResult.AdIncomplete)
                } catch (e: Throwable) {
                    Log.e("ad-sdk", "激励视频关闭 回调抛出异常，本次广告按失败处理", e)
                    callback(AdResult.AdError("广告加载失败，请稍后再试"))
                }
            }
        })

        // Runs when the suspended caller is cancelled: it reports the cancellation, stops the
        // timer and releases the ad.
        cont.invokeOnCancellation {
            tracker?.track("cancelled")
            timeout.cancel()
            ad.destroy()
        }
        // Loading starts only after the listener and the cancellation handler are in place, so no
        // early event arrives without a handler.
        ad.loadAd()
    }
}
