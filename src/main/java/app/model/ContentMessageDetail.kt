/*
 * Builds a message detail from JSON, parsing the shared message fields and the body text from the
 * same object.
 */
package app.model

import app.model.JsonHelper.optStringValue
import org.json.JSONObject

/** 消息公告详情。 */
data class ContentMessageDetail(
    val message: MessageItem,
    val body: String,
) {
    companion object {
        fun fromJson(json: JSONObject?): ContentMessageDetail {
            // A null input becomes an empty object before MessageItem parsing.
            val j = json ?: JSONObject()
            return ContentMessageDetail(
                message = MessageItem.fromJson(j),
                body = json.optStringValue("body").orEmpty(),
            )
        }
    }
}
