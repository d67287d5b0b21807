/*
 * Holds the parsed ad configuration and decides which configured slot, if any, serves a requested
 * slot. parse builds platforms, slots and strategy from nested JSON parts using each type's own
 * parser. findMatchingSlot then needs ads to be enabled, the request to have a type and the
 * request's platform to be listed before it compares code, platform and type.
 */
package app.model

import org.json.JSONObject

/** 广告配置 */
data class AdConfig(
    val platforms: List<AdPlatform>,
    val slots: List<AdSlot>,
    val strategy: AdStrategy,
    val adsDisabled: Boolean,
) {
    companion object {
        fun fromJson(json: JSONObject?): AdConfig = parse(json)
        fun parse(json: JSONObject?): AdConfig {
            val platforms = JsonUtils.optJsonObjectList(json, "platforms").map { AdPlatform.parse(it) }
            val slots = JsonUtils.optJsonObjectList(json, "slots").map(AdSlot.Companion::parse)
            val strategy = AdStrategy.parse(JsonUtils.optJsonObject(json, "strategy"))
            val adsDisabled = JsonUtils.optBooleanOrDefault(json, "ads_disabled", false)
            return AdConfig(platforms, slots, strategy, adsDisabled)
        }

        /**
         * Fallback configuration with no platforms, so findMatchingSlot returns null for every
         * request made against it.
         */
        val EMPTY: AdConfig = AdConfig(
            platforms = emptyList(),
            slots = emptyList(),
            strategy = AdStrategy(0, 0, emptyList()),
            adsDisabled = false,
        )
    }

    /**
     * 根据请求的广告位信息，在当前配置中查找可用的匹配广告位
     * @param requested 请求的广告位
     * @return 匹配的广告位，如果不匹配或广告已禁用则返回 null
     */
    fun findMatchingSlot(requested: AdSlot): AdSlot? {
        if (adsDisabled || requested.adType == null) return null
        if (platforms.isEmpty()) return null
        // A slot entry that matches is still rejected when its platform code is not among the
        // configured platforms.
        if (platforms.none { it.code == requested.platformCode }) return null
        // The first match wins, so any duplicate slot entries after it are never returned.
        return slots.firstOrNull { slot ->
            slot.code == requested.code &&
                    slot.platformCode == requested.platformCode &&
                    slot.adType == requested.adType
        }
    }

    /**
     * 根据广告类型过滤广告位
     * @param type 广告类型
     * @return 匹配的广告位列表
     */
    fun filterSlotsByType(type: AdType): List<AdSlot> {
        return slots.filter { it.adType == type }
    }
}
