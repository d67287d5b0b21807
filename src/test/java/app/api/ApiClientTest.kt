/*
 * Tests how ApiClient handles failed calls, against the server that StubBackendRule runs. It uses
 * a real AdSession and a DefaultAuthService built on the same ApiClient. Each test plants a token
 * in the session, sets the client's refreshHandler or accountInvalidHandler, and makes one call.
 * It then checks the ApiException code and how many times the refresh ran. JUnit builds a new
 * instance for each test method, so the refreshes counter starts at zero every time.
 */
package app.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.auth.DefaultAuthService
import app.bootstrap.Result
import app.config.AppConfig
import app.invite2.AdSession
import app.invite2.SessionState
import app.risk.RiskSignalDetector
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** ApiClient's refresh, retry and error rules, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientTest {
    @get:Rule val backend = StubBackendRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val session = AdSession(context)
    private val api = ApiClient(session)
    private val auth = DefaultAuthService(api, session, SessionState(session), RiskSignalDetector(context))
    /**
     * Counts refreshHandler calls, so a test can tell whether the client refreshed and how often.
     */
    private var refreshes = 0

    /**
     * Logs in as a guest and returns the issued access token; the cast fails the test if the login
     * did not succeed.
     */
    private fun guest(): String = runBlocking { (auth.loginAsGuest() as Result.Success).value.accessToken }

    /**
     * Keeps the current user id and swaps only the access token; the other saved fields are passed
     * as empty or null.
     */
    private fun useToken(token: String) = session.saveCredentials(session.currentUserId(), token, emptyMap(), null, null, null)

    /**
     * Runs the suspend block to completion and returns the ApiException it must throw, failing the
     * test if nothing is thrown.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test
    fun expiredTokenRefreshesOnceAndRetriesWithTheNewToken() {
        val token = guest()
        // The server never issued "expired", so the first call is rejected with the expired-login
        // code.
        useToken("expired")
        // The handler puts the real token back, so the retried call succeeds; a count of 1 shows
        // exactly one refresh per rejection.
        api.refreshHandler = { refreshes++; useToken(token) }

        val me = runBlocking { api.getJsonObject("/app/me") }

        assertEquals(session.currentUserId(), me?.getString("id"))
        assertEquals(1, refreshes)
    }

    @Test
    fun authPathsAreNeverRefreshed() {
        guest()
        useToken("expired")
        api.refreshHandler = { refreshes++ }

        // The logout path lies under /app/auth, so the 10001 rejection surfaces as is and
        // refreshHandler never runs.
        val error = failure { api.post("/app/auth/logout", JSONObject()) }

        assertEquals(10001, error.code)
        assertEquals(0, refreshes)
    }

    @Test
    fun bannedAccountCallsTheInvalidAccountHandlerWithoutRefresh() {
        guest()
        // A banned account answers with 20010, which goes to accountInvalidHandler with the error
        // message instead of triggering a refresh.
        backend.server.ban(session.currentUserId()!!)
        var invalid: String? = null
        api.accountInvalidHandler = { invalid = it }
        api.refreshHandler = { refreshes++ }

        val error = failure { api.getJsonObject("/app/me") }

        assertEquals(20010, error.code)
        assertEquals(error.message, invalid)
        assertEquals(0, refreshes)
    }

    @Test
    fun refreshThatSwitchesTheAccountGivesMinus4() {
        guest()
        val first = session.currentUserId()!!
        backend.server.revokeSessions(first)
        // As SdkHost wires it: a dead token starts over as a new guest.
        api.refreshHandler = { auth.refreshSession(session.currentUserId().orEmpty()) }

        // The refresh logs in a new guest, so a retry would act as another account; the client
        // reports -4 instead, and the session's user id has changed.
        val error = failure { api.getJsonObject("/app/me") }

        assertEquals(-4, error.code)
        assertNotEquals(first, session.currentUserId())
    }

    @Test
    fun serverErrorGivesMinus2WithTheHttpStatus() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(503).setBody("busy"))
            // Points the client at this local server; the 503 body is not the JSON envelope, so
            // the error is -2 and subCode carries the HTTP status.
            AppConfig.baseUrl = server.url("").toString().trimEnd('/')

            val error = failure { api.getJsonObject("/app/me") }

            assertEquals(-2, error.code)
            assertEquals(503, error.subCode)
        }
    }
}
