package app.scan

import app.account.awaitUntil
import app.account.sdk
import app.testing.StubBackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** QR scan (JOBS 32): what a scanned text leads to. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val backend = StubBackendRule()

    @Test fun aScannedFamilyNumberJoinsTheFamily() {
        backend.signIn("13800000001")
        val leader = app.ui.family.FamilyViewModel(sdk) { app.model.BrandStyle.DEFAULT }
        awaitUntil { !leader.uiState.loading }
        leader.onCreateNameChange("小明一家")
        leader.submitCreate()
        awaitUntil { leader.uiState.me?.family != null }
        val familyNo = leader.uiState.me!!.family!!.familyNo
        backend.signIn("13800000002")
        val vm = ScanViewModel(sdk)
        vm.submitText(familyNo)
        awaitUntil { vm.state.peek != null && !vm.state.peekLoading }
        assertTrue(vm.state.peek!!.canJoin)
        vm.loadPeek()
        awaitUntil { vm.state.joined }
    }

    @Test fun anInviteLinkIsAcceptedAndOtherTextIsOnlyShown() {
        backend.signIn("13800000002")
        val vm = ScanViewModel(sdk)
        vm.submitText("${app.config.AppConfig.appScheme()}://invite?code=100001")
        assertNull("the link is handed to the invite flow", vm.state.result)
        assertEquals("100001", sdk.inviteLinkStore.pendingCode.value)
        vm.submitText("随便一段文字")
        assertEquals("随便一段文字", vm.state.result)
        assertFalse(vm.state.peekLoading)
    }

    @Test fun anUnknownFamilyNumberIsRefused() {
        backend.signIn("13800000002")
        val vm = ScanViewModel(sdk)
        vm.submitText("99999999")
        awaitUntil { vm.state.peek != null && !vm.state.peekLoading }
        assertFalse(vm.state.peek!!.canJoin)
    }
}
