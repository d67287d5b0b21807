/*
 * Tests FeedViewModel and MessagesViewModel against the stub server for a logged-in member.
 * notifyMe adds a server notification with the given title. In the merged list, notification ids
 * start with "n-" and other messages' ids do not, which is how the tests tell the two kinds apart
 * across the category filters. Actions are asynchronous, so each check first waits for loading or
 * refreshing to clear.
 */
package app.feed

import app.account.awaitUntil
import app.account.sdk
import app.account.startAsMember
import app.account.value
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val backend = StubBackendRule()

    private fun notifyMe(title: String) {
        val uid = runBlocking { sdk.authService.me() }.value().id
        // The body is the title plus a fixed suffix; the lock guards the store shared with the
        // server thread.
        synchronized(backend.server.store) { backend.server.store.notify(uid, title, "$title 的内容") }
    }

    @Test fun messageCentreMergesNotificationsAndMessages() {
        startAsMember()
        notifyMe("提现到账")
        val vm = FeedViewModel(sdk)
        awaitUntil { !vm.state.loading }
        assertTrue(vm.state.unreadCount >= 1)
        // The unfiltered list holds both kinds: the new notification and at least one seeded
        // message that is not a notification.
        assertTrue(vm.state.items.any { it.id.startsWith("n-") && it.title == "提现到账" } && vm.state.items.any { !it.id.startsWith("n-") })
        assertTrue(vm.state.filters.any { it.code == "personal" })

        // The "personal" filter shows only notifications, and any other filter only messages that
        // are not notifications.
        vm.selectCategory("personal")
        awaitUntil { !vm.state.loading }
        assertTrue(vm.state.items.isNotEmpty() && vm.state.items.all { it.id.startsWith("n-") })
        val notice = vm.state.filters.first { it.code != "personal" }
        vm.selectCategory(notice.code)
        awaitUntil { !vm.state.loading }
        assertTrue(vm.state.items.isNotEmpty() && vm.state.items.none { it.id.startsWith("n-") })
    }

    @Test fun openingANotificationMarksItRead() {
        startAsMember()
        notifyMe("新的客服回复")
        val list = FeedViewModel(sdk).also { awaitUntil { !it.state.loading } }
        val unread = list.state.unreadCount
        val id = list.state.items.first { it.title == "新的客服回复" }.id
        // Opening the detail marks the notification read, so the refreshed list's unreadCount
        // drops by exactly one.
        val detail = MessagesViewModel(sdk, id)
        awaitUntil { !detail.state.loading }
        assertEquals("新的客服回复", detail.state.detail!!.message.title)
        list.refresh()
        awaitUntil { !list.state.refreshing }
        assertEquals(unread - 1, list.state.unreadCount)
    }
}
