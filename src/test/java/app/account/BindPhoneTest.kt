/*
 * Drives BindPhoneViewModel through its handlers against the StubBackendRule backend and then
 * reads its state. awaitUntil keeps the main looper running while the backend answers. Each test
 * first opens a session with startAsGuest or startAsMember, and SMS codes are read back from the
 * backend rather than typed in. The countdown is checked by moving Robolectric's main-looper clock
 * forward.
 */
package app.account

import android.os.Looper
import app.account.bind.BindPhoneViewModel
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Robolectric supplies the main looper and the AdApp application that sdk reads its container
 * from.
 */
@RunWith(RobolectricTestRunner::class)
class BindPhoneTest {
    /**
     * A fresh stub backend is set up for each test.
     */
    @get:Rule val backend = StubBackendRule()

    /**
     * Waits until the initial load ends, so handler calls made after it cannot race that load.
     */
    private fun loaded(): BindPhoneViewModel = BindPhoneViewModel(sdk).also { vm -> awaitUntil { !vm.state.loading } }

    @Test fun memberBindsPhoneWithSmsCode() {
        startAsMember()
        val vm = loaded()
        // The phone is typed with dashes, while the assertion at the end expects the stored phone
        // as 11 bare digits.
        vm.onPhoneChanged("138-0013-8000")
        vm.sendSmsCode()
        // A running countdown shows the send succeeded, so the backend holds a code for the phone
        // by then.
        awaitUntil { vm.state.countdown > 0 }
        vm.onCodeChanged(backend.lastSmsCode("13800138000")!!)
        vm.submitBind()
        awaitUntil { vm.state.succeeded != null }
        assertEquals("13800138000", runBlocking { sdk.authService.me() }.value().phone)
    }

    @Test fun phoneAndCodeAreCheckedBeforeSending() {
        startAsMember()
        val vm = loaded()
        // This ten-digit number is refused locally; the null lastSmsCode below proves no request
        // reached the backend.
        vm.onPhoneChanged("2380013800")
        vm.sendSmsCode()
        assertEquals("请输入正确的手机号", vm.state.message)
        assertNull(backend.lastSmsCode("2380013800"))
        vm.onPhoneChanged("13800138000")
        // A code with a letter and only five characters is refused before any bind request is
        // sent.
        vm.onCodeChanged("12a34")
        vm.submitBind()
        assertEquals("请填写手机号与 6 位验证码", vm.state.message)
    }

    @Test fun guestIsSentToWechatLoginFirst() {
        startAsGuest()
        val vm = loaded()
        vm.onPhoneChanged("13800138000")
        vm.onCodeChanged("123456")
        vm.submitBind()
        // A guest is refused even with a well-formed phone and code.
        assertEquals("请先微信登录，再绑定手机号", vm.state.message)
    }

    @Test fun resendWaitsForTheCountdown() {
        startAsMember()
        val vm = loaded()
        vm.onPhoneChanged("13800138000")
        vm.sendSmsCode()
        // The countdown starts at 60 once the code is sent.
        awaitUntil { vm.state.countdown == 60 }
        val first = backend.lastSmsCode("13800138000")
        // A resend during the countdown issues no new code, so the backend's last code stays the
        // same.
        vm.sendSmsCode()
        assertEquals(first, backend.lastSmsCode("13800138000"))
        // Moving the looper clock 3 s takes the countdown from 60 to 57, one step per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(57, vm.state.countdown)
        // The remaining 57 s bring the countdown to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(57))
        assertEquals(0, vm.state.countdown)
    }

    @Test fun phoneOfAnotherAccountIsRefused() {
        startAsMember()
        val first = loaded()
        first.onPhoneChanged("13800138000"); first.sendSmsCode(); awaitUntil { first.state.countdown > 0 }
        first.onCodeChanged(backend.lastSmsCode("13800138000")!!); first.submitBind(); awaitUntil { first.state.succeeded != null }
        // a second member asks for the same phone
        runBlocking { sdk.authService.logout() }
        // The local session is cleared after logout so the next guest starts fresh.
        sdk.session.clear()
        // Clearing the codes makes lastSmsCode below return only the second member's code.
        backend.server.store.smsCodes.clear()
        startAsGuest()
        // Binding WeChat under a different device id turns this guest into a second member.
        runBlocking { sdk.wechatRepository.bindWechat("other-device") }
        val second = loaded()
        second.onPhoneChanged("13800138000"); second.sendSmsCode(); awaitUntil { second.state.countdown > 0 }
        second.onCodeChanged(backend.lastSmsCode("13800138000")!!); second.submitBind()
        // On a refusal succeeded stays null, so the test waits for submitting to end instead.
        awaitUntil { !second.state.submitting }
        assertEquals("该手机号已被其他账号使用，请更换手机号", second.state.message)
    }
}
