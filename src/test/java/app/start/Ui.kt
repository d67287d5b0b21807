package app.start

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import app.config.AppConfig
import coil.imageLoader
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.backend.StubBackend
import java.time.Duration

/** Drives the app's screens the way a user does; the backend answers on OkHttp's threads. */
class Ui(private val compose: ComposeTestRule) {
    fun shows(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun await(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeByFrame() // Compose's frames run on the test's clock: recompose what the loads changed, even when [done] reads no node
            if (System.currentTimeMillis() > end) fail("not reached in ${timeoutMs}ms")
            Thread.sleep(10)
        }
    }

    fun awaitText(text: String) = await { shows(text) }

    /** Waits until the page shows the picture at the backend path [path] (Coil then holds it under its full URL). */
    fun awaitPicture(path: String) = await {
        compose.waitForIdle()
        RuntimeEnvironment.getApplication().imageLoader.memoryCache!!.keys.any { it.key == AppConfig.resolveImageUrl(path) }
    }

    fun tap(text: String) {
        awaitText(text)
        compose.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
        settle()
    }

    /** The device's part: the active network reports internet access to the app's callback. */
    fun online() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
    }

    /**
     * Lets the page come to rest: runs the main looper and Compose's frames until the backend has had no new request for
     * half a second (at most ten), so that what the last step loaded (a tab's banner, say) is in place before the next tap.
     */
    fun settle() {
        var seen = -1
        var lastRequest = 0L
        val end = System.currentTimeMillis() + 10_000
        var rounds = 0
        while (rounds++ < 20 || (System.currentTimeMillis() - lastRequest < 500 && System.currentTimeMillis() < end)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(10)
            val requests = runCatching { StubBackend.current.requestCount }.getOrDefault(0)
            if (requests != seen) { seen = requests; lastRequest = System.currentTimeMillis() }
        }
    }

    /** First run: agree to the agreements, page through the onboarding, arrive on the home tab. */
    fun passLaunch() {
        await { shows(AGREE) || shows(HOME) }
        if (shows(AGREE)) {
            tap(AGREE)
            await { shows(FINISH) || shows(NEXT) || shows(HOME) }
            while (shows(NEXT) && !shows(FINISH)) compose.onNodeWithText(NEXT, useUnmergedTree = true).performClick().also { settle() }
            if (shows(FINISH)) tap(FINISH)
        }
        awaitText(HOME)
    }

    companion object {
        const val AGREE = "同意并继续"
        const val NEXT = "下一步"
        const val FINISH = "开始使用"
        const val HOME = "首页"
    }
}
