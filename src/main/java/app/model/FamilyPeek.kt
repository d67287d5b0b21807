/*
 * Describes the result of looking up a family before joining. fromJson reads found and can_join
 * with false as the default, plus a reason code and an optional family object. org.json's
 * optJSONObject leaves family null when that key is missing or is not an object, and reasonMessage
 * turns the reason into user-facing text.
 */
package app.model

import org.json.JSONObject

data class FamilyPeek(
    val found: Boolean,
    val canJoin: Boolean,
    val reason: String?,
    val family: FamilyInfo?,
) {
    /**
     * 把不可加入的原因翻成用户能看懂的一句人话。
     * 未知码走「暂时加不进这个家庭」兜底；没有原因时返 null。
     */
    val reasonMessage: String?
        get() =
            when (reason) {
                "full" -> {
                    "该家庭已满员，换个家庭试试"
                }

                "dissolved" -> {
                    "该家庭已解散，不能再加入"
                }

                "not_found" -> {
                    "没找到这个家庭，检查一下编号"
                }

                // Only a null reason gives no message, while any unlisted code falls through to
                // the generic text below.
                null -> {
                    null
                }

                else -> {
                    "暂时加不进这个家庭"
                }
            }

    companion object {
        /**
         * parse only forwards to fromJson.
         */
        fun parse(json: JSONObject): FamilyPeek = fromJson(json)
        fun fromJson(json: JSONObject): FamilyPeek =
            FamilyPeek(
                found = JsonFields.optBooleanOrDefault(json, "found", false),
                canJoin = JsonFields.optBooleanOrDefault(json, "can_join", false),
                reason = JsonFields.optNonBlankString(json, "reason"),
                family =
                    json.optJSONObject("family")?.let { FamilyInfo.fromJson(it) },
            )
    }
}
