/*
 * Parses an invite-binding response. The inviter nickname stays nullable, and the reward amount
 * falls back to 0. Each object in the stages list goes to InviteStage.parse, keeping its order.
 */
package app.model

import org.json.JSONObject

data class InviteBindResult(
    val inviterNickname: String?,
    val newUserRewardAmount: Int,
    val stages: List<InviteStage>,
)
{
    companion object InviteBindResultParser {
        /**
         * Returns the companion object itself.
         */
        val parser: InviteBindResultParser get() = this
        fun parse(json: JSONObject?): InviteBindResult {
            val inviterNickname = JsonFields.optNonBlankString(json, "inviter_nickname")
            val newUserRewardAmount = JsonFields.optIntOrDefault(json, "new_user_reward_amount", 0)
            val stagesArray = JsonFields.optJsonObjectList(json, "stages")
            val stages = stagesArray.map { InviteStage.parse(it) }
            return InviteBindResult(inviterNickname, newUserRewardAmount, stages)
        }
    }
}
