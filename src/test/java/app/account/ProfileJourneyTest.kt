package app.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.account.bind.LoginViewModel
import app.start.Ui
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the start: a WeChat member opens 我的 → profile → 手机号 and binds a phone with the SMS code. */
@RunWith(RobolectricTestRunner::class)
class ProfileJourneyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun Ui.click(text: String) {
        val node = hasText(text) and hasClickAction()
        await { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onFirst().performClick()
    }

    /** Types into the bind screen's field under [tag], once its form replaced the loading skeleton. */
    private fun Ui.type(tag: String, text: String) {
        val field = hasSetTextAction() and hasAnyAncestor(hasTestTag(tag))
        await { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(field).onFirst().performTextInput(text)
    }

    @Test fun memberBindsPhoneFromProfile() {
        withMainActivity {
            val ui = Ui(compose)
            ui.passLaunch()
            // The guest the launch opened logs in with WeChat.
            val login = LoginViewModel(sdk)
            ui.await { !login.currentState.initialLoading }
            login.onLoginClicked()
            ui.await { login.currentState.success }
            val nickname = runBlocking { sdk.authService.me() }.value().nickname!!

            ui.tap("我的")
            ui.click(nickname)
            ui.awaitText("个人资料")
            ui.click("手机号")
            ui.awaitText("绑定手机号")
            val phone = "13800138000"
            ui.type("bind-phone-screen.bind-phone-screen.input", phone)
            ui.click("获取验证码")
            ui.await { backend.lastSmsCode(phone) != null }
            ui.type("bind-phone-screen.bind-phone-screen.input-2", backend.lastSmsCode(phone)!!)
            ui.click("绑定并继续")
            ui.await { runBlocking { sdk.authService.me() }.value().phone == phone }
        }
    }
}
