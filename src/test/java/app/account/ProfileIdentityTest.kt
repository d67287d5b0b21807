package app.account

import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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

    private fun loadedProfile() = ProfileViewModel(sdk).also { vm -> awaitUntil { !vm.state.isLoading } }

    @Test fun editNicknameAndAvatar() {
        startAsMember()
        val vm = loadedProfile()
        assertTrue(vm.state.wechatBinding.bound)
        vm.onNicknameChange("读书的猫")
        assertTrue(vm.state.isDirty)
        vm.saveNickname()
        awaitUntil { !vm.state.isSaving }
        assertEquals("读书的猫", runBlocking { sdk.authService.me() }.value().nickname)
        assertFalse(vm.state.isDirty)

        vm.uploadAvatar(byteArrayOf(1, 2, 3))
        awaitUntil { !vm.state.isUploadingAvatar }
        val uploaded = vm.state.avatarUrl
        assertNull(vm.state.avatarBytes)
        vm.resetAvatar()
        awaitUntil { !vm.state.isSaving }
        assertNotEquals(uploaded, vm.state.avatarUrl)
        assertEquals(vm.state.avatarUrl, runBlocking { sdk.authService.me() }.value().avatarUrl)
    }

    @Test fun nicknameMustBeValidAndChanged() {
        startAsMember()
        val vm = loadedProfile()
        vm.saveNickname()
        assertFalse(vm.state.isSaving)
        vm.onNicknameChange("   ")
        assertFalse(vm.state.isNicknameValid)
        vm.clearPending()
        assertFalse(vm.state.isDirty)
    }

    @Test fun guestProfileIsLocked() {
        startAsGuest()
        assertTrue(loadedProfile().state.isLocked)
    }

    @Test fun realNamePageShowsTheAccountsState() {
        startAsGuest()
        val guest = Session(sdk).also { s -> awaitUntil { !s.identityState.loading } }
        assertFalse(guest.identityState.wechatBound)

        startAsMember()
        val member = Session(sdk).also { s -> awaitUntil { !s.identityState.loading } }
        assertTrue(member.identityState.wechatBound)
        assertFalse(member.identityState.identity.verified)
        member.name("张三")
        member.idCard("11010519491231002x")
        member.submit()
        assertEquals("请先勾选同意提交核验", member.identityState.message)
    }
}
