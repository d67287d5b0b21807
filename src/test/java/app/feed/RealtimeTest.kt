/*
 * Exercises the realtime socket of the shared sdk against the stub server, whose store keeps each
 * user's open sockets in sockets, keyed by user id. connected() logs in, calls realtime.connect
 * and waits until the server holds a socket for that user. The tests then revoke the user's
 * sessions, close the socket from the server side, or push an event. The last two tests run the
 * whole app through compose to check the income notice and the offline strip.
 */
package app.feed

import app.account.awaitUntil
import app.account.sdk
import app.account.startAsMember
import app.account.value
import app.invite.loginAs
import app.invite.see
import app.invite.startApp
import app.start.Ui
import app.testing.StubBackendRule
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    private fun connected(): String {
        startAsMember()
        val uid = runBlocking { sdk.authService.me() }.value().id
        sdk.realtime.connect()
        // Polls every 100 ms under the store lock, because the server thread adds the socket.
        awaitUntil(stepMs = 100) { synchronized(backend.server.store) { backend.server.store.sockets[uid].orEmpty().isNotEmpty() } }
        return uid
    }

    @Test fun revokedSessionPushEndsTheSession() {
        val uid = connected()
        backend.server.revokeSessions(uid)
        // The revocation arrives as a push, and its message lands in both errorStateFlow and the
        // session's errorMessage.
        awaitUntil(stepMs = 100) { sdk.realtime.errorStateFlow.value != null }
        assertEquals("登录已在其他设备失效", sdk.realtime.errorStateFlow.value)
        assertEquals("登录已在其他设备失效", sdk.session.errorMessage)
    }

    @Test fun socketReconnectsAfterItDrops() {
        val uid = connected()
        val first = synchronized(backend.server.store) { backend.server.store.sockets[uid]!!.first() }
        // The server closes the socket with code 1001; reconnection shows up as a socket that is
        // not the same object as the first.
        first.close(1001, "服务重启")
        awaitUntil(stepMs = 200) {
            synchronized(backend.server.store) { backend.server.store.sockets[uid].orEmpty().any { it !== first } }
        }
        assertNotSame(first, synchronized(backend.server.store) { backend.server.store.sockets[uid]!!.last() })
        // Closes the client socket so it stops reconnecting once the test ends.
        sdk.realtime.closeSocket()
    }

    @Test fun anIncomePushShowsItsNoticeInTheApp() {
        backend.loginAs("13800000001")
        compose.startApp()
        val uid = sdk.session.currentUserId()!!
        compose.waitUntil(15_000) { synchronized(backend.server.store) { backend.server.store.sockets[uid].orEmpty().isNotEmpty() } }
        synchronized(backend.server.store) { backend.server.store.push(uid, "invite.income", JSONObject().put("nickname", "小李").put("source", "邀请").put("amount", 30)) }
        // the notice waits a moment to batch pushes, on the compose clock that runs the app's effects
        val ui = Ui(compose)
        // Each poll moves the compose clock 100 ms and then looks for the notice, whose text ends
        // with AppConfig.brandName.
        ui.await { compose.mainClock.advanceTimeBy(100); ui.shows("小李 通过邀请收入 30 ${app.config.AppConfig.brandName}") }
    }

    @Test fun theOfflineStripShowsUntilTheConnectionIsBack() {
        compose.startApp()
        // The app starts offline and shows the strip; after ui.online() the strip must disappear.
        compose.see("网络不可用，请检查网络连接")
        val ui = Ui(compose)
        ui.online()
        ui.await { !ui.shows("网络不可用，请检查网络连接") }
    }
}
