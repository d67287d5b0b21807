package app.main

import app.start.Ui
import app.account.withMainActivity
import app.testing.StubBackendRule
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
            ui.tap("微信一键登录")
            ui.awaitText("微信登录成功")
        }
    }
}
