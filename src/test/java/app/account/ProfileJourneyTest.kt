package app.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.account.bind.LoginViewModel
import app.invite.loginAs
import app.invite.startApp
import app.start.Ui
import app.ui.task.pickPicture
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs from the start, through 我的 → profile: bind a phone, edit the profile, (re/un)bind WeChat, the real-name page. */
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

    /** 小明 (phone account, WeChat bound, real-name verified) opens 我的 → his profile. */
    private fun Ui.openProfileOfXiaoming(): com.ad.app.MainActivity {
        backend.loginAs("13800000001")
        val activity = compose.startApp()
        tap("我的")
        click("小明")
        awaitText("个人资料")
        return activity
    }

    private fun user(): JSONObject = synchronized(backend.server.store) { backend.server.store.user("u1") }

    @Test fun editNicknameUploadAvatarAndResetIt() {
        val ui = Ui(compose)
        val activity = ui.openProfileOfXiaoming()
        val nickname = hasSetTextAction() and hasAnyAncestor(hasTestTag("profile-edit-screen.profile-edit-screen.input"))
        ui.await { compose.onAllNodes(nickname).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(nickname).onFirst().performTextReplacement("读书的猫")
        ui.click("保存资料")
        ui.await { user().getString("nickname") == "读书的猫" }
        // the avatar row opens the photo picker; the picked picture is uploaded
        ui.click("更换头像")
        compose.pickPicture(activity)
        ui.await { user().getString("avatar_url") != "/files/placeholder.png" }
        val uploaded = user().getString("avatar_url")
        ui.awaitPicture(uploaded)
        ui.click("换个随机头像")
        // saved, and the screen done saving (a spinner left running would keep the next test's compose busy)
        ui.await { user().getString("avatar_url") != uploaded && ui.shows("换个随机头像") }
    }

    @Test fun rebindUnbindAndBindWechat() {
        val ui = Ui(compose)
        ui.openProfileOfXiaoming()
        // the bound WeChat's own picture, which no other page shows
        synchronized(backend.server.store) {
            backend.server.store.files["wx.png"] = backend.server.store.files.getValue("placeholder.png")
            user().getJSONObject("wechat").put("avatar_url", "/files/wx.png")
        }
        ui.click("微信身份")
        ui.awaitText("已绑定微信")
        ui.awaitPicture("/files/wx.png")
        // this phone's WeChat is not the one bound (wx_demo): switching rebinds the account to it
        ui.click("切换微信身份")
        ui.click("确认更换")
        ui.awaitText("微信身份绑定成功")
        ui.await { user().getJSONObject("wechat").getString("openid").startsWith("wx_mock_") }
        ui.click("返回")
        ui.click("微信身份")
        ui.click("解除绑定")
        ui.awaitText("解除微信绑定？")
        compose.onAllNodes(hasText("解除绑定") and hasClickAction()).onLast().performClick()
        ui.awaitText("尚未绑定微信")
        ui.await { !user().has("wechat") }
        ui.click("前往微信授权")
        ui.awaitText("微信身份绑定成功")
        ui.await { user().has("wechat") }
    }

    @Test fun realNamePageShowsTheVerifiedIdentity() {
        val ui = Ui(compose)
        ui.openProfileOfXiaoming()
        ui.click("实名认证")
        ui.awaitText("实名认证已完成")
        ui.awaitText("*明")
        ui.awaitText("1101**********0011")
    }
}
