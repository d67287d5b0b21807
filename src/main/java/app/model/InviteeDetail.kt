/*
 * Parses an invited user's record from JSON. The record holds the user's earnings, split into
 * unlocked and locked amounts, and can also carry per-stage progress as InviteStage items.
 */
package app.model

import org.json.JSONObject

data class InviteeDetail(
    val userId: String,
    val nickname: String?,
    val avatarUrl: String?,
    val isGuest: Boolean,
    val joinedAt: String?,
    val earned: Int,
    val unlockedAmount: Int,
    val lockedAmount: Int,
    val stages: List<InviteStage>
) {
    /**
     * When nickname is null or blank, guests get one fixed label and everyone else gets another.
     * Only a non-blank nickname is shown.
     */
    val displayName: String
        get() = nickname?.takeUnless { it.isBlank() } ?: if (isGuest) "游客 *" else "好友"

    companion object {
        /**
         * When withStages is false, the stages array is never read and the result has an empty
         * list. The counters fall back to 0 through optIntOrDefault.
         */
        fun fromJson(json: JSONObject, withStages: Boolean): InviteeDetail {
            return InviteeDetail(
                userId = JsonUtils.optStringValue(json, "user_id").orEmpty(),
                nickname = JsonUtils.optNonBlankString(json, "nickname"),
                avatarUrl = JsonUtils.optNonBlankString(json, "avatar_url"),
                isGuest = JsonUtils.optBooleanOrDefault(json, "is_guest", false),
                joinedAt = JsonUtils.optNonBlankString(json, "joined_at"),
                earned = JsonUtils.optIntOrDefault(json, "earned", 0),
                unlockedAmount = JsonUtils.optIntOrDefault(json, "unlocked_amount", 0),
                lockedAmount = JsonUtils.optIntOrDefault(json, "locked_amount", 0),
                stages = if (withStages) {
                    JsonUtils.optJsonObjectList(json, "stages").map { InviteStage.fromJson(it) }
                } else {
                    emptyList()
                }
            )
        }
    }

    /**
     * Both aliases return the raw nickname without the displayName fallback, so either one can be
     * null.
     */
    val inviteeNickname: String? get() = nickname
    val inviteeName: String? get() = nickname
}
