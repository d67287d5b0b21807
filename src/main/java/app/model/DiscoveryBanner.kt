/*
 * Describes a discovery banner parsed from JSON and decides whether to show it under the current
 * feature flags. It maps the link type, and for PAGE links also the page name, to one capability.
 */
package app.model

import org.json.JSONObject

data class DiscoveryBanner(
    val id: String,
    val title: String,
    val imageUrl: String,
    val linkType: String,
    val targetId: String?,
    val externalUrl: String?,
    val page: String?,
    val body: String,
) {
    /**
     * 是否对当前能力开关可见：该 banner 的目标入口被关掉时隐藏。
     * 未绑定单一能力的链接恒可见。
     */
    fun isVisibleTo(flags: FeatureFlags): Boolean {
        // READING and PRODUCT links map directly and PAGE links map by page name. Any other link
        // type or unrecognized page yields null, which keeps the banner visible. For example,
        // linkType PAGE with page "invite" is gated by the Invite capability.
        val capability = when (linkType) {
            "READING" -> CapabilityKind.Reading
            "PRODUCT" -> CapabilityKind.Shop
            "PAGE" -> when (page) {
                "tasks" -> CapabilityKind.Task
                "shop" -> CapabilityKind.Shop
                "reading" -> CapabilityKind.Reading
                "family" -> CapabilityKind.Family
                "invite" -> CapabilityKind.Invite
                "sign_in" -> CapabilityKind.SignIn
                else -> null
            }
            else -> null
        }
        return capability == null || flags.isEnabled(capability)
    }

    companion object {
        /**
         * getString throws JSONException when id, title, image_url or link_type is missing.
         * optString returns empty text for absent keys, so blank values and the literal text
         * "null" become Kotlin null, while body keeps the empty string.
         */
        fun fromJson(json: JSONObject): DiscoveryBanner = DiscoveryBanner(
            id = json.getString("id"),
            title = json.getString("title"),
            imageUrl = json.getString("image_url"),
            linkType = json.getString("link_type"),
            targetId = json.optString("target_id").takeIf { it.isNotBlank() && it != "null" },
            externalUrl = json.optString("external_url").takeIf { it.isNotBlank() && it != "null" },
            page = json.optString("page").takeIf { it.isNotBlank() && it != "null" },
            body = json.optString("body"),
        )
    }
}
