/*
 * Gives the reward box the member names it calls, each as a one-line forward onto SdkHost,
 * StyleCache, BrandStyle, AdSession, RewardItem, the server's box info and AdStrategy, plus a
 * countdown formatter. No shim holds state, and each read reaches the underlying member at call
 * time, so values stay current.
 */
package app.quavifen

import app.api.ApiException
import app.bootstrap.SdkHost
import app.invite2.AdSession
import app.invite2.StyleCache
import app.model.AdStrategy
import app.model.BrandStyle
import app.model.JsonWrapper
import app.model.RewardItem
import app.util.DateFormatter
import reward.RewardFlow
import app.model.QuaviFenState as QuaviFenInfo

// The names the reward box calls, each delegating to the one real declaration.

/** The box's own UI state (app.model.QuaviFenState is the server's box info). */
typealias QuaviFenState = QuaviFenUiState

internal val SdkHost.pageLoader: RewardFlow get() = rewardFlow
internal val SdkHost.prefsCache: AdSession get() = session
internal val SdkHost.rewardStatusService get() = adsRepository
internal val SdkHost.cacheFetcher: StyleCache get() = styleCache
internal fun StyleCache.config(): BrandStyle = style
internal fun BrandStyle.json(key: String): JsonWrapper = getPageModel(key)

internal fun AdSession.version(): Long = sessionVersion()
/**
 * activeKey and pendingId both return accountId, so they always hold the same value.
 */
internal fun AdSession.activeKey(): String? = accountId()
internal fun AdSession.pendingId(): String? = accountId()
internal fun AdSession.countFor(slotCode: String, day: String): Int = countSlotShownToday(slotCode, day)
internal fun AdSession.lastTime(slotCode: String): Long = lastShownAt(slotCode)
internal fun AdSession.dayCount(day: String): Int = countShownToday(day)

/**
 * Any failure that is not an ApiException maps to 0 here, while the shop package's code extension
 * maps the same case to -1.
 */
internal val Throwable.code: Int get() = (this as? ApiException)?.code ?: 0
internal val RewardItem.ledgerId: String get() = eventId
internal val RewardItem.amount: Int get() = walletAmount
internal val QuaviFenInfo.enabled: Boolean get() = fabEnabled
internal val QuaviFenInfo.endsAt: Long? get() = resetAt
internal val AdStrategy.dailyCap: Int get() = dailyIpuCap

internal object Session {
    /** 倒计时文案：90 秒为 "01:30"，一小时以上为 "1:00:05"。 */
    fun formatCountdown(seconds: Int): String {
        // Negative input is clamped, so -5 shows 00:00. For 3665: 3665/3600=1, 3665/60%60=1 and
        // 3665%60=5, giving 1:01:05. For 3599 the short form gives 59:59.
        val s = seconds.coerceAtLeast(0)
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
    }
}
