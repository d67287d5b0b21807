/*
 * Loads one native express ad into a container and suspends until the ad reaches an outcome,
 * turning the SDK's callbacks into a single AdResult. The container must be an AdHost. A
 * visibility lease from the loader's display controls whether the host is shown. A
 * NativeCancelAction attached to the host bundles the timeout job, the native ad, the lease and
 * finish. Control runs from loadAd through the load listener to render and exposure. Each terminal
 * path calls finish, and every path except success also releases the host.
 */
package app.ads

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.natives.WMNativeAd
import com.windmill.sdk.natives.WMNativeAdData
import com.windmill.sdk.natives.WMNativeAdLoadListener
import com.windmill.sdk.natives.WMNativeAdRequest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import reward.AdHost
import reward.AdResult
import app.model.AdSlot
import app.model.LockedUiConstraints

// Runs an SDK callback; if it throws, the ad is reported as failed instead of crashing.
private inline fun guardCallback(label: String, finish: (AdResult) -> Unit, block: () -> Unit) {
    // The catch covers Throwable, so an exception from tracker or view code inside a callback ends
    // the load with an error instead of propagating out of the SDK callback.
    try {
        block()
    } catch (e: Throwable) {
        Log.e("ad-sdk", "$label 回调抛出异常，本次广告按失败处理", e)
        finish(AdResult.AdError("广告加载失败，请稍后再试"))
    }
}

/**
 * coroutineScope makes the timeout job a child, so this function returns only after that job
 * finishes or is cancelled, not just when cont resumes.
 */
internal suspend fun loadCoroutine(
    activity: Activity,
    slot: AdSlot,
    placementId: String,
    container: ViewGroup,
    loader: AdLoader,
    tracker: AdEventTracker?
) = coroutineScope {
    suspendCancellableCoroutine<AdResult> { cont ->
        val request = WMNativeAdRequest(slot.code, placementId, hashMapOf<String, Any?>())
        val native = WMNativeAd(activity, request)
        // Every outcome below goes through this one callback rather than resuming cont directly.
        val finish: (AdResult) -> Unit = AdPrivacyUtils.createInitCallback(cont)

        (container as? AdHost)?.let { host ->
            if (host.released) {
                native.destroy()
                finish(AdResult.AdError("广告暂不可用，请稍后再试"))
                return@suspendCancellableCoroutine
            }

            // The lease callback switches the host between VISIBLE and INVISIBLE, and the exposure
            // handler later checks that state.
            val lease = loader.display.openVisibilityLease { visible ->
                host.visibility =
                    if (visible) View.VISIBLE else View.INVISIBLE
            }
            // A null lease is reported as another ad already showing, so the SDK object is
            // destroyed and the load fails.
            if (lease == null) {
                native.destroy()
                finish(AdResult.AdError("已有广告正在展示，请稍后再试"))
                return@suspendCancellableCoroutine
            }

            val timeoutJob = launch {
                // With a null tracker, tracker?.isShown != true is true, so the timeout fails the
                // load unless the job was cancelled first.
                delay(LockedUiConstraints.shared.nativeLoadingTimeoutMs)
                if (tracker?.isShown != true) {
                    tracker?.track("timeout")
                    finish(AdResult.AdError("广告加载超时，请稍后再试"))
                    host.release()
                }
            }

            // If the host rejects the cancel action, everything acquired so far is undone: the
            // timer is stopped, the lease is closed and the native ad is destroyed.
            if (!host.tryAttach(
                    NativeCancelAction(
                        timeoutJob,
                        native,
                        lease,
                        finish
                    )
                )
            ) {
                timeoutJob.cancel()
                lease.close()
                native.destroy()
                finish(AdResult.AdError("广告暂不可用，请稍后再试"))
                return@suspendCancellableCoroutine
            }


            // The listener is set before loadAd is called at the end of this block.
            native.setNativeAdLoadListener(object : WMNativeAdLoadListener {
                override fun onError(error: WindMillError, placementId: String?) {
                    guardCallback("原生广告加载失败", finish) {
                        tracker?.track(
                            Session.ErrorMapper.toCode(error),
                            error = error,
                            data = JSONObject().put("callback_placement_id", placementId)
                        )
                        // The timer is cancelled before finish so that a later timeout cannot
                        // report a second outcome.
                        timeoutJob.cancel()
                        finish(AdResult.AdError(Session.ErrorMapper.toMessage(error)))
                        host.release()
                    }
                }

                override fun onFeedAdLoad(ads: List<WMNativeAdData?>?, placementId: String?) {
                    guardCallback("原生广告加载成功", finish) {
                        // Results that arrive after cancellation or release are dropped without
                        // calling finish.
                        if (!cont.isActive || host.released) return@guardCallback
                        // Only the first entry is used, which matches loadAd requesting one ad.
                        val ad = ads?.firstOrNull()

                        tracker?.track(
                            "loaded",
                            data = JSONObject().put("callback_placement_id", placementId)
                                .put("returned_count", ads?.size ?: 0),
                            ad = ad?.adInfo
                        )

                        // Only express (template) ads are accepted. For example, ads = [null] or
                        // an empty list gives "no_fill", and a non-express ad gives "show_failed".
                        val nativeAd = ad?.takeIf { it.isExpressAd }
                            ?: run {
                                timeoutJob.cancel()
                                tracker?.track(
                                    if (ad == null) "no_fill" else "show_failed",
                                    data = JSONObject().put(
                                        "error_message",
                                        if (ad == null) "SDK 未返回素材" else "广告素材不支持模板渲染"
                                    )
                                )
                                finish(AdResult.AdError("暂时没有可播放的广告，请稍后再试"))
                                host.release()
                                return@guardCallback
                            }
                        nativeAd.setInteractionListener(object :
                            WMNativeAdData.NativeAdInteractionListener {
                            override fun onADExposed(adInfo: AdInfo?) = guardCallback("原生曝光", finish) {
                                // Exposure counts only while the host is live and the lease has
                                // made it VISIBLE. Success finishes with AdGranting but does not
                                // release the host, so the ad stays on screen.
                                if (host.released || host.visibility != View.VISIBLE) return@guardCallback
                                tracker?.track("shown", ad = adInfo)
                                timeoutJob.cancel()
                                finish(AdResult.AdGranting)
                            }
                            // A click is only tracked and never ends the load.
                            override fun onADClicked(adInfo: AdInfo?) {
                                tracker?.track("clicked", ad = adInfo)
                            }

                            override fun onADError(adInfo: AdInfo?, error: WindMillError?) = guardCallback("原生错误", finish) {
                                tracker?.track("show_failed", ad = adInfo, error = error)
                                timeoutJob.cancel()
                                finish(
                                    AdResult.AdError(
                                        Session.ErrorMapper.toMessage(error)
                                    )
                                )
                                host.release()
                            }

                            override fun onADRenderSuccess(
                                adInfo: AdInfo?,
                                adView: View?,
                                width: Float,
                                height: Float
                            ) = guardCallback("原生渲染", finish) {
                                // The view is detached from any earlier parent first, because
                                // addView throws for a child that already has a parent. The
                                // container then holds only this view.
                                if (adView == null || host.released) return@guardCallback
                                (adView.parent as? ViewGroup)?.removeView(adView)
                                container.removeAllViews()
                                container.addView(adView)
                            }
                        }
                        )
                        // The express view may already exist after render, so it is attached here
                        // in the same way as in onADRenderSuccess, whichever runs first.
                        nativeAd.render()
                        val adView = nativeAd.expressAdView
                        if (adView != null && !host.released) {
                            (adView.parent as? ViewGroup)?.removeView(adView)
                            container.removeAllViews()
                            container.addView(adView)
                        }
                    }
                }
            })
            // This handler is registered only after the host has accepted the cancel action, so
            // cancelling the coroutine records "cancelled" and releases the host.
            cont.invokeOnCancellation {
                tracker?.track("cancelled")
                host.release()
            }
            native.loadAd(1)
        } ?: run {
            native.destroy()
            finish(
                AdResult.AdError(
                    "广告暂不可用，请稍后再试"
                )
            )
        }
    }
}
