/*
 * Holds UI sizes and timeouts taken from a catalog's fixed_constraints object. load must run
 * before any getter, because reading the lateinit values earlier throws
 * UninitializedPropertyAccessException.
 */
package app.model

import org.json.JSONObject

internal object LockedUiConstraints {
    val shared: LockedUiConstraints get() = this
    lateinit var values: JSONObject
        private set

    fun load(catalog: JSONObject) {
        val constraints = catalog.getJSONObject("fixed_constraints")
        // Each of the six keys must hold a JSON Int above zero. Otherwise require throws before
        // values is assigned.
        listOf(
            "minimum_touch_dp",
            "ad_safe_gap_dp",
            "banner_height_dp",
            "native_loading_timeout_ms",
            "ad_loading_timeout_ms",
            "splash_loading_timeout_ms",
        ).forEach { key ->
            require(constraints.get(key) is Int && constraints.getInt(key) > 0) { "Invalid locked UI constraint: $key" }
        }
        // The string round-trip builds a separate object, so later edits to the catalog do not
        // reach values.
        values = JSONObject(constraints.toString())
    }

    val minimumTouchDp get() = values.getInt("minimum_touch_dp")
    val adSafeGapDp get() = values.getInt("ad_safe_gap_dp")
    val bannerHeightDp get() = values.getInt("banner_height_dp")
    val nativeLoadingTimeoutMs get() = values.getLong("native_loading_timeout_ms")
    val adLoadingTimeoutMs get() = values.getLong("ad_loading_timeout_ms")
    val splashLoadingTimeoutMs get() = values.getLong("splash_loading_timeout_ms")
}
