package app.testing

import app.config.AppConfig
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
    }

    override fun after() = StubBackend.stop()

    fun lastSmsCode(phone: String): String? = synchronized(server.store) { server.store.smsCodes[phone]?.first }
}
