package app.model

/** 广告位的展示状态：无广告、已加载（带广告位）或加载失败。 */
sealed class AdState {
    object AdIdle : AdState()
    data class AdLoaded(val slot: AdSlot) : AdState()
    object AdFailed : AdState()
}

/** A missing slot means there is no ad to show. */
fun AdSlot?.toAdState(): AdState = if (this == null) AdState.AdIdle else AdState.AdLoaded(this)
