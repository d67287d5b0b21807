/*
 * Walks the message centre through the real UI. It launches the main activity with
 * withMainActivity, passes the launch screens with Ui, and adds a notification for the current
 * user on the server. It then taps the home tab's bell, finds the notification by its title and
 * opens its detail page. Each tap waits first for the text it needs, since the screens load
 * asynchronously.
 */
package app.feed

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.account.sdk
import app.account.value
import app.start.Ui
import app.account.withMainActivity
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the start: the bell on the home tab opens the message centre, and a notification opens its detail. */
@RunWith(RobolectricTestRunner::class)
class MessagesJourneyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun bellOpensMessageCentreAndDetail() {
        withMainActivity {
            val ui = Ui(compose)
            ui.passLaunch()
            val uid = runBlocking { sdk.authService.me() }.value().id
            // The notification is added after launch, under the store lock, so the message centre
            // loads it when opened.
            synchronized(backend.server.store) { backend.server.store.notify(uid, "提现到账", "提现到账 的内容") }
            // Waits until a clickable node described as the bell exists, since the home tab may
            // still be loading; onFirst picks one if several match.
            ui.await { compose.onAllNodes(hasContentDescription("消息") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasContentDescription("消息") and hasClickAction()).onFirst().performClick()
            ui.awaitText("消息中心")
            ui.awaitText("提现到账")
            compose.onAllNodes(hasText("提现到账", substring = true) and hasClickAction()).onFirst().performClick()
            ui.awaitText("公告详情")
            ui.awaitText("提现到账 的内容")
        }
    }
}
