package app.ui.family

import app.account.awaitUntil
import app.account.sdk
import app.scan.signIn
import app.testing.StubBackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Family plan jobs (JOBS 30–31) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @get:Rule val backend = StubBackendRule()

    private fun family() = FamilyViewModel(sdk) { app.model.BrandStyle.DEFAULT }.also { vm -> awaitUntil { !vm.uiState.loading } }

    /** 小明 creates a family and is its leader; returns its number. */
    private fun createAsLeader(vm: FamilyViewModel): String {
        vm.openCreateSheet()
        vm.onCreateNameChange("小明一家")
        vm.submitCreate()
        awaitUntil { vm.uiState.me?.isLeader == true && !vm.uiState.busy }
        return vm.uiState.me!!.family!!.familyNo
    }

    @Test fun createJoinAndShowMembers() {
        backend.signIn("13800000001")
        val familyNo = createAsLeader(family())
        backend.signIn("13800000002")
        val vm = family()
        vm.openJoinSheet()
        vm.onJoinNoChange(familyNo)
        vm.peek()
        awaitUntil { vm.uiState.joinPeek != null }
        assertTrue(vm.uiState.joinPeek!!.canJoin)
        vm.submitJoin()
        awaitUntil { vm.uiState.me?.isMember == true && vm.uiState.members.size == 2 }
        assertFalse(vm.uiState.showJoin)
        // The member detail opens for the leader.
        val leader = vm.uiState.members.first { it.nickname == "小明" }
        val detail = FamilyMemberDetailViewModel(sdk, leader.memberId)
        awaitUntil { !detail.uiState.isLoading }
        assertEquals("小明", detail.uiState.detail?.member?.nickname)
    }

    @Test fun theLeaderDissolvesAndCannotLeave() {
        backend.signIn("13800000001")
        val vm = family()
        createAsLeader(vm)
        vm.requestLeave()
        vm.leave()
        awaitUntil { !vm.uiState.busy && vm.uiState.hint != null }
        assertTrue(vm.uiState.me!!.isLeader)
        vm.consumeMessage()
        vm.requestDissolve()
        assertTrue(vm.uiState.showDissolveConfirm)
        vm.dissolve()
        awaitUntil { !vm.uiState.busy && vm.uiState.hint == "家庭已解散" }
        awaitUntil { vm.uiState.me?.isMember == false }
    }

    @Test fun extractIsRefusedBeyondTheFund() {
        backend.signIn("13800000001")
        val vm = family()
        createAsLeader(vm)
        vm.requestExtract()
        vm.onExtractAmountChange("100")
        assertNotNull("the fund is empty", vm.uiState.amountError)
        vm.extract()
        assertFalse("no request goes out while the amount is invalid", vm.uiState.busy)
    }
}
