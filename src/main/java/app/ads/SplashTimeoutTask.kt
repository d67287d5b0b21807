/*
 * Waits splashLoadingTimeoutMs, then destroys the splash ad, reports a timeout and sends an
 * AdError; cancelling during the delay skips all three.
 */
package app.ads

import app.model.LockedUiConstraints
import com.windmill.sdk.splash.WMSplashAd
import kotlinx.coroutines.delay
import reward.AdResult

internal suspend fun splashTimeoutTask(ad: WMSplashAd, tracker: AdEventTracker?, callback: (AdResult) -> Unit) {
    delay(LockedUiConstraints.shared.splashLoadingTimeoutMs)
    ad.destroy()
    tracker?.track("timeout")
    callback(AdResult.AdError("广告加载超时，请稍后再试"))
}
