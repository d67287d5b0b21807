package app.ui.task

import app.model.AdSlot

/**
 * The task tab's reward-box entry: the first reward slot, whether it can be watched now, the
 * daily limit and today's count, the reason it cannot, and the next time it can.
 */
data class ReadRewardEntry(
    val slot: AdSlot,
    val available: Boolean,
    val limit: Int,
    val today: Int,
    val limitText: String?,
    val nextAt: Long?,
) {
    /** The slot's daily cap and interval, as the entry card shows them. */
    val policy: Policy get() = Policy(limit, slot.minIntervalSec)

    data class Policy(val maxCount: Int, val cooldownSeconds: Int)
}
