/*
 * Builds a ChannelIdentity from a nullable JSON object, or returns null when the object is null;
 * role falls back to MEMBER and active to false.
 */
package app.model

import org.json.JSONObject

data class ChannelIdentity(
    val role: String,
    val agentId: String?,
    val leaderId: String?,
    val active: Boolean,
) {
    /**
     * True only for an active AGENT or LEADER, so MEMBER or any other role gives false.
     */
    val isActiveManager: Boolean
        get() = active && role in setOf("AGENT", "LEADER")

    companion object {
        fun from(obj: JSONObject?): ChannelIdentity? = parse(obj)
        fun parse(obj: JSONObject?): ChannelIdentity? {
            obj ?: return null
            return ChannelIdentity(
                role = JsonUtils.optStringValue(obj, "role") ?: "MEMBER",
                agentId = JsonUtils.optNonBlankString(obj, "agent_id"),
                leaderId = JsonUtils.optNonBlankString(obj, "leader_id"),
                active = JsonUtils.optBooleanOrDefault(obj, "active", false),
            )
        }
    }
}
