/*
 * Maps one tier of the invite reward ladder from JSON. The numeric fields fall back to 0, reached
 * falls back to false, and reachedAt stays null when absent.
 */
package app.model

import org.json.JSONObject

/** 邀请奖励里程碑阶梯 */
data class InviteMilestone(
    val stageNo: Int,
    val threshold: Int,
    val amount: Int,
    val reached: Boolean,
    val reachedAt: String?,
) {
    companion object {
        /**
         * Takes a non-null object, unlike the nullable-input parsers here.
         */
        fun fromJson(json: JSONObject): InviteMilestone = InviteMilestone(
            stageNo = JsonFields.readInt(json, "stage_no", 0),
            threshold = JsonFields.readInt(json, "threshold", 0),
            amount = JsonFields.readInt(json, "amount", 0),
            reached = JsonFields.readBoolean(json, "reached", false),
            reachedAt = JsonFields.readOptionalString(json, "reached_at"),
        )
    }
}
