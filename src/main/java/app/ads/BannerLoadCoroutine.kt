/*
 * Loads an inline banner into a host container and suspends until its first show, a load error, a
 * timeout or the host's release decides the result. An exclusive lease from rewardGate is taken
 * first, and a release lambda bound to the host removes the view, destroys the banner, returns the
 * lease and finishes with an error. A timeout child job fails the request unless a show arrives
 * first. Later SDK auto-refreshes are told apart by loadId, and each new loadId moves reporting
 * onto a fresh banner_refresh trace.
 */
package app.ads

import android.app.Activity
import android.view.ViewGroup
import app.model.AdSlot
import app.model.LockedUiConstraints
import com.windmill.sdk.WindMillError
import com.windmill.sdk.banner.WMBannerAdRequest
import com.windmill.sdk.banner.WMBannerView
import com.windmill.sdk.models.AdInfo
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import reward.AdHost
import reward.AdResult

/**
 * 内联 banner：挂进宿主容器展示。SDK 自动刷新时以新的 loadId 视为新一轮生命周期，
 * 上报链随之换代到新的 banner_refresh 链。
 */
internal suspend fun AdLoader.loadBanner(
    activity: Activity,
    container: ViewGroup,
    trace: AdEventTracker?,
    adRequest: AdSlot,
    placementId: String
): AdResult = coroutineScope {
    suspendCancellableCoroutine<AdResult> { cont ->
        val banner = WMBannerView(activity)
        val finish = createInitCallback(cont)
        // 宿主已释放或不是广告宿主时不展示
        val host = (container as? AdHost)?.takeIf { !it.released }
            ?: return@suspendCancellableCoroutine finish(AdResult.AdError("广告暂不可用，请稍后再试"))
        // 独占槽：已有广告在展示时不再叠加展示
        val lease = rewardGate.tryAcquire { !host.released }
            ?: return@suspendCancellableCoroutine finish(AdResult.AdError("已有广告正在展示，请稍后再试"))

        // Set only in reportShown; it stops the timeout from failing and marks every later show as
        // a possible refresh.
        var shown = false
        // Starts as the caller's trace and is replaced by each refresh chain; if trackers.start
        // returns null, later events on that chain are dropped through the safe calls.
        var activeTrace: AdEventTracker? = trace
        var reportedLoadId: String? = null
        // A child of coroutineScope, so the function cannot return until this job completes or is
        // cancelled; the first show, a load error and release all cancel it.
        val timeout = launch {
            delay(LockedUiConstraints.adLoadTimeoutMs())
            if (!shown) {
                trace?.record("timeout")
                finish(AdResult.AdError("广告加载超时，请稍后再试"))
                host.release()
            }
        }
        // The finally block returns the lease and finishes even if removeView or destroy throws.
        val release: () -> Unit = {
            timeout.cancel()
            try {
                container.removeView(banner)
                banner.destroy()
            } finally {
                lease.close()
                finish(AdResult.AdError("广告暂不可用，请稍后再试"))
            }
        }
        // If binding fails, no listener is set and nothing is loaded, so only the timeout and the
        // lease are undone here.
        if (!host.bindRelease(release)) {
            timeout.cancel()
            lease.close()
            finish(AdResult.AdError("广告暂不可用，请稍后再试"))
            return@suspendCancellableCoroutine
        }

        // Returns null when trackers.start does, leaving activeTrace null until the next refresh.
        fun openRefreshTrace(info: AdInfo?): AdEventTracker? =
            trackers.start(adRequest, System.currentTimeMillis(), "banner_refresh", placementId, "sdk_refresh_callback")
                ?.also { it.record("refresh_observed", info) }

        fun reportLoaded(info: AdInfo?) {
            // 同一 loadId 再次命中不开新链；null loadId 无法区分，视为新一次刷新。
            val id = info?.loadId
            // loadIds "a" then "a" keep one chain; "a" then "b" open a new one for "b"; a null
            // loadId always opens a new one.
            if (id == null || id != reportedLoadId) activeTrace = openRefreshTrace(info)
            reportedLoadId = id
            activeTrace?.record("refresh_observed", info)
            activeTrace?.record("loaded", info)
        }

        fun reportShown(info: AdInfo?) {
            // 首次展示记在初始链上；之后换了 loadId 的展示记到新的刷新链。
            val id = info?.loadId
            // The first show never opens a chain because shown is still false; a later show with a
            // null loadId stays on the current chain.
            if (shown && id != null && id != reportedLoadId) activeTrace = openRefreshTrace(info)
            // Stored even when null, so the next reportLoaded with any loadId opens a new chain.
            reportedLoadId = id
            activeTrace?.record("shown", info)
            shown = true
        }

        banner.setBannerAdListener(object : WMBannerView.WMBannerAdListener {
            override fun onAdLoadSuccess(callbackPlacementId: String?) {
                // Recorded only on the initial trace; the parent check keeps the view from being
                // added twice.
                trace?.record("loaded", extra = JSONObject().put("callback_placement_id", callbackPlacementId))
                if (banner.parent == null) container.addView(banner)
            }

            override fun onAdLoadError(error: WindMillError?, callbackPlacementId: String?) {
                timeout.cancel()
                trace?.record(
                    ErrorMapper.errorCode(error),
                    error = error,
                    extra = JSONObject().put("callback_placement_id", callbackPlacementId)
                )
                finish(AdResult.AdError(ErrorMapper.errorMessage(error)))
                host.release()
            }

            override fun onAdShown(info: AdInfo?) {
                // Read before reportShown sets shown, so only the first show resolves the request.
                val firstShow = !shown
                reportShown(info)
                if (firstShow) {
                    timeout.cancel()
                    finish(AdResult.AdGranting)
                }
            }

            override fun onAdClicked(info: AdInfo?) {
                activeTrace?.record("clicked", info)
            }

            override fun onAdClosed(info: AdInfo?) {
                activeTrace?.record("closed", info)
                host.release()
            }

            override fun onAdAutoRefreshed(info: AdInfo?) {
                // Auto-refresh success is reported through reportLoaded, not through
                // onAdLoadSuccess.
                reportLoaded(info)
            }

            override fun onAdAutoRefreshFail(error: WindMillError?, callbackPlacementId: String?) {
                activeTrace?.record(
                    ErrorMapper.errorCode(error),
                    error = error,
                    extra = JSONObject().put("callback_placement_id", callbackPlacementId)
                )
            }
        })
        // Records on the initial trace, not on activeTrace.
        cont.invokeOnCancellation {
            trace?.record("cancelled")
            host.release()
        }
        // Loading starts last, once the listener and the cancellation hook are in place.
        banner.loadAd(WMBannerAdRequest(adRequest.code, placementId, HashMap()))
    }
}
