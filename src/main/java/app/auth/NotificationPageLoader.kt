/*
 * Maps JSON objects from both feeds into MessageItem: personal notifications get an "n-" id prefix
 * and a fixed personal category.
 */
package app.auth

import app.model.MessageItem
import org.json.JSONObject

internal object NotificationPageLoader {
    /**
     * Summary is a read-state label: a null read_at gives the unread text.
     */
    fun toNotificationItem(item: JSONObject): MessageItem = MessageItem(
        id = "n-${item.getString("id")}",
        categoryCode = "personal",
        categoryName = "个人通知",
        title = item.getString("title"),
        summary = if (item.isNull("read_at")) "未读" else "已读",
        pinned = false,
        publishedAt = item.optString("created_at")
    )

    fun toMessageItem(item: JSONObject): MessageItem = MessageItem.fromJson(item)
}
