/*
 * Drives LoginViewModel against the stub backend for four paths: a first WeChat login, a login
 * abandoned and finished by a mock confirm, a login while WeChat is not configured, and a WeChat
 * identity that another account already holds. Each test waits for initialLoading to end before
 * clicking, then checks the view model's state and the account's guest flag.
 */
package app.account

import app.account.bind.LoginViewModel
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WechatAccountTest {
    @get:Rule val backend = StubBackendRule()

    @Test fun guestLogsInWithWechat() {
        startAsGuest()
        val vm = LoginViewModel(sdk)
        awaitUntil { !vm.currentState.initialLoading }
        // startAsGuest passed the client config to the WeChat client, which is what enables login
        // here.
        assertTrue(vm.currentState.wechatEnabled)
        vm.onLoginClicked()
        awaitUntil { vm.currentState.success }
        // The WeChat identity is new, so the guest's own account is upgraded instead of being
        // switched.
        assertFalse(vm.currentState.switchedAccount)
        assertFalse(runBlocking { sdk.authService.me() }.value().isGuest)
    }

    @Test fun returningWithoutACodeOffersTheMockConfirm() {
        startAsGuest()
        val vm = LoginViewModel(sdk)
        awaitUntil { !vm.currentState.initialLoading }
        // A foreground activity whose pause and resume stand for leaving for WeChat and coming
        // back.
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup()
        vm.onLoginClicked()
        // The user leaves for WeChat and comes back before any answer.
        activity.pause().resume()
        // Coming back with no answer ends the login with a cancel error.
        awaitUntil { !vm.currentState.loading }
        assertEquals("已取消微信登录", vm.currentState.error)
        assertFalse(vm.currentState.success)

        // After a cancel, the next click asks for the mock confirm instead of leaving again.
        vm.onLoginClicked()
        assertTrue(vm.currentState.mockConfirm)
        vm.confirmMock()
        awaitUntil { vm.currentState.success }
        assertFalse(runBlocking { sdk.authService.me() }.value().isGuest)
    }

    @Test fun loginIsRefusedWhileWechatIsOff() {
        // Only a guest login: without fetchMe and the config step, the WeChat client is never
        // configured.
        runBlocking { sdk.authService.loginAsGuest() }
        val vm = LoginViewModel(sdk)
        awaitUntil { !vm.currentState.initialLoading }
        vm.onLoginClicked()
        awaitUntil { vm.currentState.error != null }
        assertFalse(vm.currentState.success)
        // The refused login leaves the account a guest.
        assertTrue(runBlocking { sdk.authService.me() }.value().isGuest)
    }

    @Test fun wechatHeldByAnotherAccountSwitchesToIt() {
        // startAsMember bound this device's WeChat identity to a first account.
        startAsMember()
        // A fresh guest on the same device authorizes the same WeChat identity.
        runBlocking { sdk.authService.logout() }
        sdk.session.clear()
        startAsGuest()
        val vm = LoginViewModel(sdk)
        awaitUntil { !vm.currentState.initialLoading }
        vm.onLoginClicked()
        // The new guest authorizes the same identity, so the login moves to the account that
        // already holds it.
        awaitUntil { vm.currentState.success }
        assertTrue(vm.currentState.switchedAccount)
    }
}
