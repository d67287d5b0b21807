/*
 * Assembles a ReadingDetail from one JSON object. The entry is parsed from that same object, while
 * body, liked and read_reward come from its fields.
 */
package app.model

import org.json.JSONObject

data class ReadingDetail(
    val entry: ReadingEntry,
    val body: String,
    val liked: Boolean,
    val readReward: ReadReward,
) {
    companion object ReadingDetailParser {
        fun fromJson(json: JSONObject?): ReadingDetail = parse(json)
        fun parse(json: JSONObject?): ReadingDetail {
            // A null json becomes an empty JSONObject for the entry, and liked falls back to
            // false.
            return ReadingDetail(
                entry = ReadingEntry.parse(json ?: JSONObject()),
                body = JsonFields.optStringValue(json, "body").orEmpty(),
                liked = JsonFields.optBooleanOrDefault(json, "liked", false),
                readReward = ReadReward.parse(JsonFields.optJsonObject(json, "read_reward")),
            )
        }
    }
}
