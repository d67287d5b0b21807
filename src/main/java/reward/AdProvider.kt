package reward

import android.view.ViewGroup
import app.model.AdSlot

/** 按广告位类型加载并展示广告（app.ads.AdLoader 实现）。 */
interface AdProvider {
    /** 在 host 中展示该广告位的广告。 */
    suspend fun show(slot: AdSlot?, host: ViewGroup?): AdResult

    /** 只做就绪检查，就绪时为 AdGranting。 */
    suspend fun check(slot: AdSlot?): AdResult

    /** 加载并展示插屏。 */
    suspend fun load(slot: AdSlot?, host: ViewGroup?): AdResult

    /** 播放激励视频。 */
    suspend fun grant(slot: AdSlot?): AdResult

    /** 预先检查该广告位。 */
    suspend fun preload(slot: AdSlot?, host: ViewGroup?): AdResult
}
