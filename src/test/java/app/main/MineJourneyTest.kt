package app.main

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.start.Ui
import app.account.withMainActivity
import app.testing.StubBackendRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Mine tab as a user reaches it from the start: pass the first run, open 我的, log in with WeChat from the guest card. */
@RunWith(RobolectricTestRunner::class)
class MineJourneyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Test fun guestLogsInWithWechatFromMineTab() {
        withMainActivity {
            val ui = Ui(compose)
            ui.passLaunch()
            ui.tap("我的")
            ui.tap("绑定微信")
            // ← leaves the login page for the Mine tab, not for a restored copy of the login page
            compose.onAllNodes(hasContentDescription("返回"), useUnmergedTree = true).onFirst().performClick()
            ui.settle()
            ui.awaitText("绑定微信")
            assertFalse(ui.shows("微信一键登录"))
            ui.tap("绑定微信")
            ui.tap("微信一键登录")
            ui.awaitText("微信登录成功")
            // 完成 lands on the Mine tab, which now shows the member
            ui.tap("完成")
            ui.await { compose.onAllNodes(hasText("ID ", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(ui.shows("游客") || ui.shows("微信一键登录"))
        }
    }
}
