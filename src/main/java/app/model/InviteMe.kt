/*
 * Models invite data read from one JSON object: share fields, binding status, numeric totals, and
 * three nested lists, each parsed by its own type's factory.
 */
package app.model

import org.json.JSONObject

data class InviteMe(
    val code: String?,
    val shareUrl: String?,
    val shareOrigin: String?,
    val bound: Boolean,
    val appliedAt: String?,
    val inviteeCount: Int,
    val rewardTotal: Int,
    val unlocked: Int,
    val locked: Int,
    val stages: List<InviteStage>,
    val milestones: List<InviteMilestone>,
    val invitees: List<InviteeDetail>
) {
    companion object {
        /**
         * obj may be null and is passed unchanged to each JsonHelper call, so absent counters and
         * the bound flag fall back to the defaults given here, 0 and false. Invitees are parsed
         * with a true flag, whose effect is set in InviteeDetail.fromJson.
         */
        fun fromJson(obj: JSONObject?): InviteMe {
            return InviteMe(
                code = JsonHelper.optNonBlankString(obj, "code"),
                shareUrl = JsonHelper.optNonBlankString(obj, "share_url"),
                shareOrigin = JsonHelper.optNonBlankString(obj, "share_origin"),
                bound = JsonHelper.optBooleanOrDefault(obj, "bound", false),
                appliedAt = JsonHelper.optNonBlankString(obj, "applied_at"),
                inviteeCount = JsonHelper.optIntOrDefault(obj, "invitee_count", 0),
                rewardTotal = JsonHelper.optIntOrDefault(obj, "reward_total", 0),
                unlocked = JsonHelper.optIntOrDefault(obj, "unlocked", 0),
                locked = JsonHelper.optIntOrDefault(obj, "locked", 0),
                stages = JsonHelper.optJsonObjectList(obj, "stages").map { InviteStage.fromJson(it) },
                milestones = JsonHelper.optJsonObjectList(obj, "milestones").map { InviteMilestone.fromJson(it) },
                invitees = JsonHelper.optJsonObjectList(obj, "invitees").map { InviteeDetail.fromJson(it, true) }
            )
        }
    }

    /**
     * Alias for bound, so callers can read isBound instead.
     */
    val isBound: Boolean get() = bound
}
