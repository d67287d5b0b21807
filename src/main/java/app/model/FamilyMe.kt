/*
 * Holds the caller's family status, made of a state string, the config, and optional family and
 * personal records, with helpers that classify the state.
 */
package app.model

import app.model.JsonHelper.optBooleanOrDefault
import app.model.JsonHelper.optInteger
import org.json.JSONObject

/** 本人的家庭状态. */
data class FamilyMe(
    val enabled: Boolean,
    val state: String,            // none / member / leader
    val config: FamilyConfig,
    val family: FamilyInfo?,
    val my: FamilyMine?,
    val balance: Int?             // 余额，可空
) {
    /**
     * A leader also counts as a member, while none or any other state is neither.
     */
    val isMember: Boolean get() = state == "member" || state == "leader"
    val isLeader: Boolean get() = state == "leader"

    companion object {
        /**
         * optJSONObject returns null for an absent or non-object key, which leaves family and my
         * null; state falls back to none.
         */
        fun parse(d: JSONObject): FamilyMe = FamilyMe(
            enabled = d.optBooleanOrDefault("enabled", false),
            state = d.optString("state", "none"),
            config = FamilyConfig.parse(d.optJSONObject("config")),
            family = d.optJSONObject("family")?.let { FamilyInfo.parse(it) },
            my = d.optJSONObject("my")?.let { FamilyMine.parse(it) },
            balance = d.optInteger("balance")
        )
    }
}
