package app.account

import app.testing.StubBackendRule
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

    private fun loadedProfile() = ProfileViewModel(sdk).also { vm -> awaitUntil { !vm.state.isLoading } }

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
