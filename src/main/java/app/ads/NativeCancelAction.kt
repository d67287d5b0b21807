/*
 * Builds the release lambda for a native ad host; the try/finally returns the lease and finishes
 * even when destroy throws.
 */
package app.ads

import com.windmill.sdk.natives.WMNativeAd
import kotlinx.coroutines.Job
import reward.AdResult
import reward.RewardGate

/** 原生广告宿主释放时的收尾：停超时、销毁广告，再归还独占租约并按不可用结束。 */
internal fun nativeReleaseAction(
    timeout: Job,
    nativeAd: WMNativeAd,
    lease: RewardGate.GateLease,
    finish: (AdResult) -> Unit
): () -> Unit = {
    timeout.cancel()
    try {
        nativeAd.destroy()
    } finally {
        lease.close()
        finish(AdResult.AdError("广告暂不可用，请稍后再试"))
    }
}
