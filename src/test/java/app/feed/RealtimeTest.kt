package app.feed

import app.account.awaitUntil
import app.account.sdk
import app.account.startAsMember
import app.account.value
import app.nav.NotificationCollector
import app.testing.StubBackendRule
import app.ui.components.AppMessageState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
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

    private fun connected(): String {
        startAsMember()
        val uid = runBlocking { sdk.authService.me() }.value().id
        sdk.realtime.connect()
        awaitUntil(stepMs = 100) { synchronized(backend.server.store) { backend.server.store.sockets[uid].orEmpty().isNotEmpty() } }
        return uid
    }

    @Test fun revokedSessionPushEndsTheSession() {
        val uid = connected()
        backend.server.revokeSessions(uid)
        awaitUntil(stepMs = 100) { sdk.realtime.errorStateFlow.value != null }
        assertEquals("登录已在其他设备失效", sdk.realtime.errorStateFlow.value)
        assertEquals("登录已在其他设备失效", sdk.session.errorMessage)
    }

    @Test fun socketReconnectsAfterItDrops() {
        val uid = connected()
        val first = synchronized(backend.server.store) { backend.server.store.sockets[uid]!!.first() }
        first.close(1001, "服务重启")
        awaitUntil(stepMs = 200) {
            synchronized(backend.server.store) { backend.server.store.sockets[uid].orEmpty().any { it !== first } }
        }
        assertNotSame(first, synchronized(backend.server.store) { backend.server.store.sockets[uid]!!.last() })
        sdk.realtime.closeSocket()
    }

    @Test fun incomeAndReplyPushesShowNotices() {
        val uid = connected()
        val messages = AppMessageState()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { sdk.realtime.messageFlow.collect(NotificationCollector(mutableListOf(), Ref.ObjectRef<Job?>(), this, sdk, messages)) }
        awaitUntil(stepMs = 100) { sdk.realtime.errorStateFlow.value == null && synchronized(backend.server.store) { backend.server.store.sockets[uid].orEmpty().isNotEmpty() } }
        val store = backend.server.store
        synchronized(store) { store.push(uid, "task.reviewed") }
        synchronized(store) { store.push(uid, "invite.income", JSONObject().put("nickname", "小李").put("source", "邀请").put("amount", 30)) }
        awaitUntil(stepMs = 100) { messages.message != null }
        assertEquals("小李 通过邀请收入 30 ${app.config.AppConfig.brandName}", messages.message)
        scope.cancel()
        assertNull(sdk.realtime.errorStateFlow.value)
    }
}
