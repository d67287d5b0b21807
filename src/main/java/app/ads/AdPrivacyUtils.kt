/*
 * Checks privacy consent against the session's config and consent map, and builds one-shot resume
 * callbacks. AdManager uses the callbacks when it waits on SDK setup.
 */
package app.ads

import app.invite2.AdSession
import app.model.BrandStyle
import app.model.ClientConfig
import app.model.JsonHelper
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

/**
 * 广告隐私相关工具函数
 */
object AdPrivacyUtils {
    /**
     * 判断当前隐私协议是否已同意
     */
    fun isPrivacyAccepted(session: AdSession): Boolean {
        val config = JsonHelper.parseJsonObject(session.configJson()) ?: return false
        val clientCfg = ClientConfig.parse(config, BrandStyle.emptyStyle())
        // If the config lists no privacy_policy agreement with a non-blank consent key, the result
        // is false, even when nothing is pending.
        clientCfg.agreements?.firstOrNull { it.code == "privacy_policy" && it.consentKey.isNotBlank() } ?: return false
        val pending = clientCfg.filterUnagreed(session.consentMap())
        return pending.isEmpty()
    }

    /**
     * 创建广告初始化回调工厂，确保 resume 只执行一次
     */
    fun <T> createInitCallback(cont: CancellableContinuation<T>): (T) -> Unit {
        // Each continuation gets its own latch, so the first call of the returned function wins.
        val latch = AtomicBoolean(false)
        return { success -> resumeOnce(latch, cont, success) }
    }

    /**
     * 仅允许一次恢复 continuation 的辅助方法，防止重复恢复导致崩溃
     */
    private fun <T> resumeOnce(
        latch: AtomicBoolean,
        cont: CancellableContinuation<T>,
        success: T
    ) {
        // compareAndSet lets exactly one thread pass. The isActive check skips the resume once the
        // continuation has been cancelled, for example by the timeout in initAdSdk.
        if (latch.compareAndSet(false, true)) {
            if (cont.isActive) {
                cont.resume(success)
            }
        }
    }
}
