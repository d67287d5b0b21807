/*
 * Merges two backend feeds, personal notifications and content messages, into one paged
 * MessageItem list, and routes detail lookups by id prefix. fetchPage queries both endpoints on
 * every call and parses each through NotificationPageLoader. It then combines items, totals and
 * category filters according to the requested category. Every call is wrapped in
 * ApiCalls.callSafely and returns an AppResult.
 */
package app.auth

import app.api.ApiCalls
import app.api.ApiClient
import app.model.ContentMessageDetail
import app.model.ListFilter
import app.model.MessageItem
import app.model.Page

class NotificationRepository(private val api: ApiClient) {

    suspend fun fetchPage(
        page: Int = 1,
        pageSize: Int = 20,
        categoryCode: String? = null
    ): AppResult<Page<MessageItem>> = ApiCalls.callSafely {
        val notifParams = mapOf("page" to "$page", "page_size" to "$pageSize")
        // A null categoryCode includes both sources, "personal" keeps only notifications, and any
        // other code keeps only messages filtered by that code.
        val includeNotifications = categoryCode == null || categoryCode == "personal"
        val includeMessages = categoryCode != "personal"

        // An excluded source is still queried with a 1-item page so its totals and categories stay available
        val notificationsJson = api.getJsonObject("/app/notifications", if (includeNotifications) notifParams else mapOf("page" to "1", "page_size" to "1"))
        val notificationsPage = Page.parse(notificationsJson, NotificationPageLoader::toNotificationItem)

        val messagesParams = if (includeMessages) notifParams + ("category_code" to categoryCode) else mapOf("page" to "1", "page_size" to "1")
        val messagesJson = api.getJsonObject("/app/messages", messagesParams)
        val messagesPage = Page.parse(messagesJson, NotificationPageLoader::toMessageItem)

        // The personal filter is listed only when the notifications endpoint reports a nonzero
        // total, and it is placed ahead of the message categories.
        val categories = (if (notificationsPage.total > 0) listOf(ListFilter(key = "personal", label = "个人通知")) else emptyList()) + messagesPage.categories

        // One merged page concatenates both sources, so it can hold up to twice pageSize items.
        // totalPages takes the larger count, e.g. 3 notification pages and 5 message pages give 5.
        Page(
            items = (if (includeNotifications) notificationsPage.items else emptyList()) + (if (includeMessages) messagesPage.items else emptyList()),
            total = (if (includeNotifications) notificationsPage.total else 0) + (if (includeMessages) messagesPage.total else 0),
            page = page,
            pageSize = pageSize,
            totalPages = maxOf(if (includeNotifications) notificationsPage.totalPages else 0, if (includeMessages) messagesPage.totalPages else 0),
            filters = categories
        )
    }

    suspend fun fetchUnreadCount(): AppResult<Int> = ApiCalls.callSafely {
        // A null response counts as 0 unread.
        api.getJsonObject("/app/notifications/unread")?.optInt("count") ?: 0
    }

    suspend fun markAsRead(id: String): AppResult<ContentMessageDetail> = ApiCalls.callSafely {
        // Ids prefixed with "n-" are personal notifications; all others are content messages
        if (id.startsWith("n-")) {
            val realId = id.removePrefix("n-")
            val detail = api.getJsonObject("/app/notifications/$realId")
            // Detail is fetched before the read POST, then its created_at is copied into
            // published_at before parsing.
            api.post("/app/notifications/$realId/read")
            ContentMessageDetail.fromJson(detail?.apply { put("published_at", optString("created_at")) })
        } else {
            // Content messages are only fetched and no read call is sent for them.
            ContentMessageDetail.fromJson(api.getJsonObject("/app/messages/$id"))
        }
    }

    /**
     * Loads all categories with the default page size of 20.
     */
    suspend fun loadMessages(page: Int) = fetchPage(page)
}
