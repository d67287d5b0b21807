/*
 * Builds a channel profile snapshot from a JSON object that may be null. Both from and the parser
 * alias end up in parse.
 */
package app.model

import org.json.JSONObject

data class ChannelProfile(
  val role: String,
  val name: String,
  val memberCount: Int,
  val rates: ChannelRates,
  val pending: Long,
  val paid: Long
) {
  companion object {
    val parser: Companion get() = this
    fun from(json: JSONObject?): ChannelProfile = parse(json)
    /**
     * A null object gives zero pending and paid amounts. For a present object, optLong also
     * returns 0 when the key is missing.
     */
    fun parse(json: JSONObject?): ChannelProfile = ChannelProfile(
      role = JsonFields.optStringValue(json, "role") ?: "",
      name = JsonFields.optStringValue(json, "name") ?: "",
      memberCount = JsonFields.optIntOrDefault(json, "member_count", 0),
      rates = ChannelRates.parse(JsonFields.optObjectValue(json, "rates")),
      pending = json?.optLong("pending_amount") ?: 0L,
      paid = json?.optLong("paid_amount") ?: 0L
    )
  }

    val paidAmount get() = paid
}
