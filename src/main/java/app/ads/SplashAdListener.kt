/*
 * Reports each splash ad event to the optional tracker and turns the terminal ones into an
 * AdResult passed to callback. The timeout job is reached through a Ref, so it can be assigned
 * after this listener is built. Load failure, presentation, presentation failure and close each
 * cancel that job first. Load success only reports, which leaves the timer running until the ad is
 * presented.
 */
package app.ads

import android.util.Log
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.splash.WMSplashAdListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.json.JSONObject
import reward.AdResult

internal class SplashAdListener(
    private val tracker: AdEventTracker?,
    private val callback: (AdResult) -> Unit,
    private val job: Ref.ObjectRef<Job?>
) : WMSplashAdListener {
    override fun onSplashAdSuccessLoad(p0: String) { // 开屏广告加载成功后回调
        // 上报广告加载成功
        tracker?.track(
            "loaded",
            extra = JSONObject().put("callback_placement_id", p0)
        )
    }

    override fun onSplashAdFailToLoad(p0: WindMillError?, p1: String?) { // 开屏广告加载失败后回调
        try {
            // 上报广告加载失败
            tracker?.track(
                Session.ErrorMapper.toEventName(p0),
                error = p0,
                extra = JSONObject().put("callback_placement_id", p1)
            )

            // job.element may still be null, in which case nothing is cancelled.
            job.element?.cancel()

            callback(AdResult.AdError(Session.ErrorMapper.toMessage(p0)))
        } catch (e: Throwable) {
            // Exceptions thrown while reporting become a generic AdError instead of escaping into
            // the SDK.
            Log.e("ad-sdk", "开屏加载失败 回调抛出异常，本次广告按失败处理", e)
            callback(AdResult.AdError("广告加载失败，请稍后再试"))
        }
    }

    override fun onSplashAdSuccessPresent(p0: AdInfo?) { // 开屏广告展示成功后回调
        try {
            // 上报广告展示成功
            tracker?.track("shown", p0)

            // Presentation stops the timer but delivers no result; the result comes later from
            // close or a failure.
            job.element?.cancel()
        } catch (e: Throwable) {
            Log.e("ad-sdk", "开屏展示 回调抛出异常，本次广告按失败处理", e)
            callback(AdResult.AdError("广告加载失败，请稍后再试"))
        }
    }

    override fun onSplashAdFailToPresent(p0: WindMillError?, p1: String?) { // 开屏广告展示失败后回调
        try {
            // 上报广告展示失败
            tracker?.track(
                "show_failed",
                error = p0,
                extra = JSONObject().put("callback_placement_id", p1)
            )

            job.element?.cancel()
            callback(AdResult.AdError(Session.ErrorMapper.toMessage(p0)))
        } catch (e: Throwable) {
            Log.e("ad-sdk", "开屏展示失败 回调抛出异常，本次广告按失败处理", e)
            callback(AdResult.AdError("广告加载失败，请稍后再试"))
        }
    }

    override fun onSplashAdClicked(p0: AdInfo?) { // 开屏广告点击后回调
        tracker?.track("clicked", p0)
    }

    override fun onSplashClosed(p0: AdInfo?) { // 开屏广告关闭后回调
        try {
            // 上报广告关闭
            tracker?.track("closed", p0)

            job.element?.cancel()

            // A closed splash yields AdGranting, with no check on whether the ad played.
            callback(AdResult.AdGranting)
        } catch (e: Throwable) {
            Log.e("ad-sdk", "开屏关闭 回调抛出异常，本次广告按失败处理", e)
            callback(AdResult.AdError("广告加载失败，请稍后再试"))
        }
    }
}
