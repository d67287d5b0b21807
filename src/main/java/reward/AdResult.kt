package reward

import android.util.Log
import kotlinx.coroutines.CancellationException

/** 一次广告展示的结果。 */
sealed class AdResult {
    /** 加载或展示出错，可提示用户稍后再试。 */
    data class AdError(val message: String) : AdResult()

    /** 不满足展示条件（协议、账号、配置、频控）。 */
    data class AdFailure(val message: String) : AdResult()

    /** 已展示完成。 */
    data object AdGranting : AdResult()

    /** 补签场景下已展示，code 为本次请求号。 */
    data class AdBackfill(val code: String) : AdResult()

    /** 激励视频已看完，token 用于查询发奖结果。 */
    data class AdRetryable(val token: String?) : AdResult()

    /** 激励视频未看完即关闭。 */
    data object AdIncomplete : AdResult()
}

/** Runs block; any exception other than cancellation is logged and turned into fallback. */
inline fun runCatchingAd(label: String, fallback: AdResult, block: () -> AdResult): AdResult =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.e("ad-sdk", "$label 抛出异常，本次广告按失败处理", e)
        fallback
    }

/** Like runCatchingAd for checks whose null result means "ready". */
object ReadyGuard {
    inline fun run(label: String, fallback: AdResult, block: () -> AdResult?): AdResult? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e("ad-sdk", "$label 抛出异常，本次广告按失败处理", e)
            fallback
        }
}
