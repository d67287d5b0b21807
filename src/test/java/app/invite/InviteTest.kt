/*
 * Tests invites against the stub server. It covers applying for and sharing an invite code,
 * binding a friend's code through NewUserRewardViewModel, the inviter's records, invite-link
 * parsing in InviteLinkStore, and the QR code that PosterRenderer encodes. Some tests drive view
 * models directly after starting as a guest or member; others launch the app with compose.startApp
 * and tap through the Mine tab. backend.loginAs switches the sdk to another account by phone, so
 * one test can act first as the invitee and then as the inviter.
 */
package app.invite

import app.account.awaitUntil
import app.account.sdk
import app.account.startAsGuest
import app.account.startAsMember
import app.invite2.InviteLinkStore
import app.config.AppConfig
import app.bootstrap.Result
import app.start.Ui
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InviteTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * StatusViewModel gets a lambda that reads the cached style; the helper returns once the first
     * load finishes.
     */
    private fun statusVm() = StatusViewModel(sdk) { sdk.styleCache.style }.also { vm -> awaitUntil { !vm.state.loading } }

    /** A fresh guest binds [code] through the new-user reward page; returns the view model afterwards. */
    private fun bind(code: String): NewUserRewardViewModel {
        val vm = NewUserRewardViewModel(sdk).also { vm -> awaitUntil { !vm.value.loading } }
        vm.updateCode(code)
        vm.requestClaim()
        // A six-digit code only opens a confirmation; claim() is the step that calls the server.
        assertTrue(vm.value.confirmClaim)
        vm.claim()
        awaitUntil { !vm.value.claiming }
        return vm
    }

    @Test fun memberAppliesForAnInviteCodeAndSharesThePoster() {
        startAsMember()
        val activity = compose.startApp()
        compose.tap("我的")
        compose.tap("邀请好友")
        compose.tap("申请我的邀请码")
        // The store's user object is read live, so the wait sees the invite_code once the server
        // writes it.
        val user = backend.server.store.user(sdk.session.currentUserId()!!)
        compose.waitUntil(15_000) { user.optString("invite_code").isNotEmpty() }
        compose.see(user.getString("invite_code"))
        compose.tap("生成邀请海报")
        // Sharing the poster starts an activity whose intent carries the send intent under
        // EXTRA_INTENT, a PNG image.
        compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
    }

    @Test fun guestMustLogInBeforeApplying() {
        startAsGuest()
        val vm = statusVm()
        // A guest is not identified, so applying sets identityRequired with a message instead of
        // issuing a code.
        assertFalse(vm.state.identified)
        vm.refreshStatus()
        awaitUntil { !vm.state.applying }
        assertTrue(vm.state.identityRequired)
        assertNotNull(vm.state.message)
    }

    @Test fun newUserBindsCodeAndInviterSeesTheRecord() {
        startAsGuest()
        val vm = bind("100001")
        // A successful bind credits 100 and clears the code field.
        assertEquals(100, vm.value.credited)
        assertEquals("", vm.value.code)
        val inviteeId = sdk.session.currentUserId()
        // Switches to the inviter, whose records must list the invitee's user id.
        backend.loginAs("13800000001")
        val list = InviteListViewModel(sdk).also { l -> awaitUntil { !l.state.loading } }
        assertNull(list.state.error)
        assertTrue(list.state.invitees.any { it.userId == inviteeId })
        assertTrue(list.state.invite!!.inviteeCount >= 1)
    }

    @Test fun aCodeIsBoundOnceAndNeverTheOwnCode() {
        startAsGuest()
        bind("100001")
        val again = bind("100002")
        // A second bind by the same user credits nothing; later, the inviter binding their own
        // code is refused.
        assertNull(again.value.credited)
        assertEquals("已绑定过邀请人", again.value.message)

        backend.loginAs("13800000001")
        assertEquals("不能填写自己的邀请码", bind("100001").value.message)
        // fewer than six digits never reaches the server
        val short = NewUserRewardViewModel(sdk).also { v -> awaitUntil { !v.value.loading } }
        short.updateCode("12a34")
        short.requestClaim()
        assertFalse(short.value.confirmClaim)
        assertEquals("请输入 6 位邀请码", short.value.message)
    }

    @Test fun inviteLinkParser() {
        val store = InviteLinkStore(RuntimeEnvironment.getApplication())
        val scheme = AppConfig.appScheme()
        // A scheme link with a six-digit code is accepted and the code is kept with its leading
        // zero.
        assertTrue(store.handleInviteUri("$scheme://invite?code=012345"))
        assertEquals("012345", store.pendingCode.value)
        store.clearPendingCode()
        val page = "https://invite.example.com/invite.html"
        // The https form is accepted when it matches the page passed in.
        assertTrue(store.handleInviteUri("$page?code=654321", page))
        assertEquals("654321", store.pendingCode.value)
        store.clearPendingCode()
        // Rejected cases: five or seven digits, a repeated code parameter, another host or path
        // under the scheme, and another scheme.
        listOf(
            "$scheme://invite?code=12345",
            "$scheme://invite?code=1234567",
            "$scheme://invite?code=123456&code=654321",
            "$scheme://other?code=123456",
            "$scheme://invite/x?code=123456",
            "other://invite?code=123456",
        ).forEach { assertFalse(it, store.handleInviteUri(it)) }
        // Also rejected: another host, and a fragment after the code; no rejected link leaves a
        // pending code.
        assertFalse(store.handleInviteUri("https://evil.example.com/invite.html?code=123456", page))
        assertFalse(store.handleInviteUri("$page?code=123456#x", page))
        assertNull(store.pendingCode.value)
    }

    @Test fun posterQrEncodesTheInviteLink() {
        val link = "https://invite.example.com/invite.html?code=100001"
        val matrix = PosterRenderer.encodeInviteUrl(link)
        // Each module becomes a 4×4 block, as on screen, so the reader sees a plain black-on-white code.
        val w = matrix.width * 4
        val h = matrix.height * 4
        // Pixel i sits at column i % w and row i / w, and dividing each by 4 gives its module:
        // with w = 100, i = 205 lies at column 5, row 2, which is module (1, 0). Black is
        // 0xFF000000, and -1 is opaque white.
        val pixels = IntArray(w * h) { i -> if (matrix.get(i % w / 4, i / w / 4)) 0xFF000000.toInt() else -1 }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels))))
        assertEquals(link, decoded.text)
        // Each of these throws IllegalArgumentException: a scheme other than https, a URL with
        // user info, and plain text.
        listOf("ftp://invite.example.com/x", "https://user@invite.example.com/x", "不是链接").forEach { bad ->
            assertTrue(runCatching { PosterRenderer.encodeInviteUrl(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test fun invitePageAndRecordsFromTheMineTab() {
        compose.startApp()
        compose.tap("我的")
        compose.tap("邀请好友")
        compose.see("申请我的邀请码")
        // That placeholder text would show if the invite feature were switched off.
        assertFalse("the build's invite switch is on", Ui(compose).shows("邀请活动准备中"))
        // a guest is asked to log in before applying for a code
        compose.tap("申请我的邀请码")
        // A guest tapping apply gets a login prompt; dismissing it leaves the page usable for the
        // tiers and the empty records.
        compose.see("微信登录后继续")
        compose.tap("稍后")
        compose.tap("分档奖励", substring = true)
        compose.see("邀请进度")
        compose.see("还没有邀请记录")
    }

    /** A guest's copy of the code placeholder is refused; the entry link still copies. */
    @Test fun guestCopiesTheEntryLinkButNoPlaceholderCode() {
        compose.startApp()
        compose.tap("我的")
        compose.tap("邀请好友")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        fun copied() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
        compose.tap("复制")
        // As a guest, copying the code leaves the clipboard empty and shows a syncing notice;
        // copying the link puts AppConfig.entryFullUrl on the clipboard.
        assertNull(copied())
        compose.see("邀请信息正在同步", substring = true)
        compose.tap("复制邀请链接")
        assertEquals(AppConfig.entryFullUrl, copied())
    }

    @Test fun openedInviteLinkAsksToConfirmTheInviter() {
        // the link on 小明's invite poster, opened by a guest
        backend.loginAs("13800000001")
        // The share URL comes from the inviter's own invite; clearing the session makes the app
        // start as a guest.
        val poster = (runBlocking { sdk.rewardService.getMyInvite() } as Result.Success).value.shareUrl
        sdk.session.clear()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(poster))
        compose.startApp(link)
        compose.see("确认邀请关系")
        compose.see("100001")
        // The link's code stays pending until the user decides, and declining clears it.
        assertEquals("100001", sdk.inviteLinkStore.pendingCode.value)
        compose.tap("暂不关联")
        compose.waitUntil(15_000) { sdk.inviteLinkStore.pendingCode.value == null }
    }

    @Test fun newUserClaimsTheRewardWithAFriendsCode() {
        // a phone the seed doesn't hold signs up a new member; guests get no new-user reward (they log in before binding)
        backend.loginAs("13800000009")
        compose.startApp()
        compose.tap("去领取新人奖励")
        compose.see("好友邀请码")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("100001")
        // Two confirmations follow: one to claim and one to bind the code.
        compose.tap("确认领取")
        compose.tap("确认绑定")
        compose.see("新人奖励到账")
    }
}
