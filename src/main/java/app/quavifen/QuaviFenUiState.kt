/*
 * Holds the box entry's UI state as one immutable value, and its getters expose the same flags
 * under other names. isLaunching and isLoading both read loading. isDailyLimitReached and done
 * both read showMaxBanner. Each of those pairs therefore always agrees.
 */
package app.quavifen

import app.model.AdSlot

/** 盲盒入口状态：由盒子信息、广告配置与本地展示记录合成。 */
data class QuaviFenUiState(
    val visible: Boolean = false,
    val slot: AdSlot? = null,
    val todayCount: Int = 0,
    val dailyLimit: Int = 0,
    val viewedSeconds: Int = 0,
    val cooldownSeconds: Int = 0,
    val canOpen: Boolean = false,
    val message: String = "",
    val loading: Boolean = false,
    val nextAvailableAtMillis: Long? = null,
    val showMaxBanner: Boolean = false,
) {
    /** An unlock (the video) is running. */
    val isLaunching: Boolean get() = loading
    val isLoading: Boolean get() = loading
    val todayUnlocks: Int get() = todayCount
    val isDailyLimitReached: Boolean get() = showMaxBanner
    val done: Boolean get() = showMaxBanner
}
