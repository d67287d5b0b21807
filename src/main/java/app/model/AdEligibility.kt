/*
 * Decides whether an ad slot may be shown by running four checks in order: new-user type blocking,
 * the session daily cap, the slot's own daily cap and the slot's minimum interval. The first check
 * that fails supplies the user-facing reason. canShow and firstEligibleSlot both reduce to
 * getBlockReason, and each check in one call uses the same nowMillis.
 */
package app.model

import app.invite2.AdSession
import app.util.DateFormatter

/** 根据广告策略判断是否允许展示广告。展示次数按日期统计。 */
object AdEligibility {
    fun getBlockReason(
        slot: AdSlot,
        session: AdSession,
        strategy: AdStrategy,
        isNewUser: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): String? {
        // Daily counts are looked up by this formatted day.
        val day = DateFormatter.format(nowMillis)
        if (isNewUser && slot.adType != null && slot.adType.code in strategy.newUserBlockTypes) {
            return "当前处于新人保护期，暂不展示此类型广告"
        }
        // A cap of zero or less turns this check off, and the same holds for the slot cap below.
        if (strategy.dailyIpuCap > 0 && session.countShownToday(day) >= strategy.dailyIpuCap) {
            return "今日广告展示次数已达上限，请明天再试"
        }
        if (slot.freqLimitPerDay > 0 && session.countSlotShownToday(slot.code, day) >= slot.freqLimitPerDay) {
            return "该广告位今日展示次数已达上限，请明天再试"
        }
        if (slot.minIntervalSec > 0) {
            val last = session.lastShownAt(slot.code)
            // Example: minIntervalSec 30 and a last show 12,500 ms ago give remain 17,500, which
            // the message rounds up to 18 seconds. A last value of 0 skips the wait.
            val remain = slot.minIntervalSec * 1_000L - (nowMillis - last)
            if (last > 0L && remain > 0L) {
                return "广告展示间隔未到，请在 ${(remain + 999L) / 1_000L} 秒后重试"
            }
        }
        return null
    }

    fun canShow(
        slot: AdSlot,
        session: AdSession,
        strategy: AdStrategy,
        isNewUser: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = getBlockReason(slot, session, strategy, isNewUser, nowMillis) == null

    fun firstEligibleSlot(
        slots: List<AdSlot>,
        session: AdSession,
        strategy: AdStrategy,
        isNewUser: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): AdSlot? = slots.firstOrNull { canShow(it, session, strategy, isNewUser, nowMillis) }

    /**
     * Negative delays are treated as zero.
     */
    fun getRefreshIntervalMillis(slot: AdSlot): Long = (slot.showDelaySec.coerceAtLeast(0) * 1_000L)
}
