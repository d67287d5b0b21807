package app.testing

import androidx.compose.ui.platform.AndroidUiDispatcher
import app.config.AppConfig
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.rules.ExternalResource
import stub.backend.StubBackend

/**
 * Starts the backend stand-in (stubs/backend) on a free port for each test and points
 * AppConfig.baseUrl at it; stops it afterwards. Use as `@get:Rule val backend = StubBackendRule()`;
 * `backend.server` drives the service side (review, ship, replyFeedback, revokeSessions, ban) and
 * `backend.lastSmsCode(phone)` reads the code the stand-in sent.
 */
class StubBackendRule : ExternalResource() {
    lateinit var url: String
        private set
    val server: StubBackend get() = StubBackend.current

    override fun before() {
        url = StubBackend.start(0)
        AppConfig.baseUrl = url
        resumeComposeUiDispatcher()
    }

    /**
     * Robolectric clears the main looper between tests; a dispatch Compose's UI dispatcher had
     * posted then is lost, and it waits for it for good: the global snapshot's changes are never
     * applied again and the next test's compose never gets idle. Runs the lost dispatch.
     */
    private fun resumeComposeUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[CoroutineDispatcher]!!
        val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        (callback.get(dispatcher) as Runnable).run()
    }

    override fun after() = StubBackend.stop()

    fun lastSmsCode(phone: String): String? = synchronized(server.store) { server.store.smsCodes[phone]?.first }
}
