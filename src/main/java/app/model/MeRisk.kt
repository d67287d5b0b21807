/*
 * Builds the account risk summary from a nullable JSON object, returning an all-default MeRisk
 * when the object is null.
 */
package app.model

import app.util.DateFormatter
import org.json.JSONObject

data class MeRisk(
    val message: String? = null,
    val pendingRewards: Int = 0,
    val pendingAmount: Long = 0L,
    val restrictions: List<String> = emptyList(),
) {
    companion object {
        fun from(obj: JSONObject?): MeRisk = parse(obj)
        fun parse(obj: JSONObject?): MeRisk {
            if (obj == null) return MeRisk()
            val rs = obj.optJSONArray("restrictions")
            // Each restriction object becomes one display line made of its label and formatted
            // expiry date; array entries that are not objects are dropped, and a missing array
            // gives an empty list.
            val restrictions = (0 until (rs?.length() ?: 0)).mapNotNull { idx ->
                rs?.optJSONObject(idx)?.let { r ->
                    "${r.optString("label")}：${DateFormatter.formatDate(r.optString("expires_at"))} 到期"
                }
            }
            return MeRisk(
                message = JsonUtils.optNonBlankString(obj, "message"),
                pendingRewards = obj.optInt("pending_rewards", 0),
                pendingAmount = obj.optLong("pending_amount", 0L),
                restrictions = restrictions,
            )
        }
    }
}
