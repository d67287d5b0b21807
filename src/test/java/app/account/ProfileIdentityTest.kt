/*
 * Checks the profile and real-name view models directly and the real-name flow through the running
 * app's screens. View-model tests construct ProfileViewModel or Session on the shared sdk and wait
 * for loading to end. The UI test starts the app on an empty compose rule and finds fields by test
 * tags. The backend is then queried to confirm what it stored.
 */
package app.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.invite.startApp
import app.start.Ui
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import profile.ProfileViewModel
import ui.identity.Session

@RunWith(RobolectricTestRunner::class)
class ProfileIdentityTest {
    @get:Rule val backend = StubBackendRule()
    /**
     * The empty rule hosts no activity of its own; compose.startApp launches the app into it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits until the profile has loaded, so later edits are not overwritten by that load.
     */
    private fun loadedProfile() = ProfileViewModel(sdk).also { vm -> awaitUntil { !vm.state.isLoading } }

    @Test fun nicknameMustBeValidAndChanged() {
        startAsMember()
        val vm = loadedProfile()
        // Saving an unchanged nickname does not start a save.
        vm.saveNickname()
        assertFalse(vm.state.isSaving)
        // A nickname of only spaces is marked invalid.
        vm.onNicknameChange("   ")
        assertFalse(vm.state.isNicknameValid)
        // Dropping the pending edits leaves the form not dirty.
        vm.clearPending()
        assertFalse(vm.state.isDirty)
    }

    @Test fun guestProfileIsLocked() {
        startAsGuest()
        assertTrue(loadedProfile().state.isLocked)
    }

    @Test fun realNamePageShowsTheAccountsState() {
        startAsGuest()
        // Session's constructor starts loading, so waiting on loading is enough before reading the
        // state.
        val guest = Session(sdk).also { s -> awaitUntil { !s.identityState.loading } }
        assertFalse(guest.identityState.wechatBound)

        // The same sdk becomes a member here, and a new Session reads the updated account.
        startAsMember()
        val member = Session(sdk).also { s -> awaitUntil { !s.identityState.loading } }
        assertTrue(member.identityState.wechatBound)
        assertFalse(member.identityState.identity.verified)
        member.name("张三")
        // The lowercase x is upper-cased by idCard, and the 18 characters pass the length check.
        member.idCard("11010519491231002x")
        // Name and number are valid, so only the missing consent produces the message.
        member.submit()
        assertEquals("请先勾选同意提交核验", member.identityState.message)
    }

    /** A WeChat member from the start: 我的 → 个人资料 → 实名认证; a wrong check digit is refused, a valid number verifies. */
    @Test fun memberVerifiesRealNameFromProfile() {
        startAsMember()
        compose.startApp()
        val ui = Ui(compose)
        ui.tap("我的")
        // The profile row is labelled with the member's nickname, read from the backend.
        ui.tap(runBlocking { sdk.authService.me() }.value().nickname)
        ui.awaitText("未认证")
        ui.tap("实名认证")
        fun type(tag: String, text: String) {
            // The tag suffix chooses the field: "input" is the name field and "input-2" is the
            // number field.
            val field = hasSetTextAction() and hasAnyAncestor(hasTestTag("identity-screen.identity-screen.$tag"))
            // Waits until the form has replaced the loading view before typing.
            ui.await { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(field).onFirst().performTextReplacement(text)
        }
        type("input", "张三")
        // This number has 18 digits but is refused for its check digit; the line after the tap
        // confirms the backend stored no verification.
        type("input-2", "110105194912310021")
        // Ticks the first toggleable node on the screen before submitting.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        ui.tap("提交核验")
        ui.awaitText("身份证号码校验未通过，请核对后重试")
        assertFalse(runBlocking { sdk.authService.me() }.value().realName.verified)
        // performTextReplacement overwrites the refused number rather than appending to it.
        type("input-2", "11010519491231002X")
        ui.tap("提交核验")
        ui.awaitText("实名认证已完成")
        // The verified card shows the number masked, keeping its first four and last four
        // characters.
        ui.awaitText("1101**********002X")
        compose.onAllNodes(hasContentDescription("返回")).onFirst().performClick()
        // Going back, the profile row now shows the verified state.
        ui.awaitText("已认证")
    }
}
