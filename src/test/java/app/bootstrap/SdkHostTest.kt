/*
 * Builds SdkHost on the Robolectric application after loading BrandStyle from the app's assets.
 * Against the stub server, it checks that guest login, me and the client config all return
 * Result.Success, and that me reports the session's own user id. The calls run in order inside
 * runBlocking, because me is read with the session that the guest login saved.
 */
package app.bootstrap

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.model.BrandStyle
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SdkHost as AdApp builds it: its ApiClient opens a guest session and reads /app/me and the client config. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkHostTest {
    @get:Rule val backend = StubBackendRule()

    @Test
    fun hostOpensAGuestSessionAndLoadsMeAndClientConfig() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        BrandStyle.loadFromAssets(app.assets)
        val host = SdkHost(app)

        assertTrue(host.authService.loginAsGuest() is Result.Success)
        val me = host.authService.me() as Result.Success
        assertEquals(host.session.currentUserId(), me.value.id)
        assertTrue(host.configRepository.refreshResult() is Result.Success)
    }
}
