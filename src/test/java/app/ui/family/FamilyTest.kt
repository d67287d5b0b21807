/*
 * Drives the family plan in two ways against a stub backend: through the app's screens by tapping
 * their labels, and directly through FamilyViewModel, where each action is followed by polling
 * uiState with awaitUntil because the view model answers asynchronously. Each test sets up the
 * backend first (signIn, formFamily) and only then builds the view model or starts the app, so the
 * first load sees that state. Results are checked on screen, in uiState, and in the stub server's
 * store, which is read under a lock on the store. The extract tests also use the pending-request
 * cache, where an unanswered extract keeps its amount and idempotency key so that a resend is paid
 * only once.
 */
package app.ui.family

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import app.account.awaitUntil
import app.account.sdk
import app.bootstrap.Result
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.scan.formFamily
import app.scan.signIn
import app.start.Ui
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Family plan jobs (JOBS 30–31) as a user reaches them from the start (我的 → 家庭计划), then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    /**
     * Builds a view model for whoever is signed in at that moment and waits until its first load
     * ends, so callers can read uiState.me at once; the lambda hands it the default brand style.
     */
    private fun family() = FamilyViewModel(sdk) { app.model.BrandStyle.DEFAULT }.also { vm -> awaitUntil { !vm.uiState.loading } }

    /** 小明 creates a family and is its leader; returns its number. */
    private fun createAsLeader(vm: FamilyViewModel): String {
        vm.openCreateSheet()
        vm.onCreateNameChange("小明一家")
        vm.submitCreate()
        // Waits for both the leader flag and busy to clear, so the new family is in uiState before
        // its number is read; if the create failed, the wait gives up before the !! below is
        // reached.
        awaitUntil { vm.uiState.me?.isLeader == true && !vm.uiState.busy }
        return vm.uiState.me!!.family!!.familyNo
    }

    /** What the wallet of [uid] got from the family fund. */
    private fun extracted(uid: String) = synchronized(backend.server.store) {
        // Keeps only FAMILY_EXTRACT_IN lines, so other wallet movements are not counted; one
        // payout of 4 gives listOf(4), and a second payout of the same request would show as
        // listOf(4, 4).
        backend.server.store.wallet(uid).transactions.filter { it.getString("reason") == "FAMILY_EXTRACT_IN" }.map { it.getInt("amount") }
    }

    private fun openFamily() {
        compose.tap("我的")
        compose.tap("家庭计划")
    }

    @Test fun createsAFamilyAndSharesItsNumber() {
        backend.signIn("13800000001")
        val activity = compose.startApp()
        openFamily()
        compose.tap("创建家庭")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("小明一家")
        compose.tap("创建")
        compose.see("小明一家")
        // The page shows the number in two groups of four digits, while the shared text below
        // carries the same digits without the space.
        compose.see("编号 2000 7919", substring = true)
        compose.tap("邀请家人")
        compose.tap("分享给家人")
        // The share is started after the tap's effect runs, which can come after compose goes
        // idle, so this polls until a started activity is recorded.
        Ui(compose).await { compose.waitForIdle(); shadowOf(activity).peekNextStartedActivity() != null }
        // The started activity is a chooser, and the text to share sits in the intent carried as
        // its EXTRA_INTENT, not in the chooser itself.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("家庭编号 20007919"))
    }

    @Test fun theLeaderExtractsTheFund() {
        backend.formFamily()
        backend.signIn("13800000001")
        val uid = sdk.session.currentUserId()!!
        compose.startApp()
        openFamily()
        compose.tap("提取到个人账户")
        compose.tap("全部提取")
        compose.tap("确认提取")
        compose.see("已提取 10 金币到可用金币")
        // Exactly one payout equal to the whole fund of 10, so 全部提取 takes everything and is paid
        // once.
        assertEquals(listOf(10), extracted(uid))
        // the extraction is a new line above 小红's contribution
        compose.see("家庭资金流水（2）")
    }

    @Test fun aMembersContributionsFromTheFamilyPage() {
        backend.formFamily()
        backend.signIn("13800000001")
        compose.startApp()
        openFamily()
        compose.tap("小红")
        compose.see("成员贡献")
        compose.see("累计贡献")
        compose.see("收入计入家庭")
        compose.see("+10 金币")
    }

    // The rules the jobs rest on.

    @Test fun joinByNumber() {
        backend.signIn("13800000001")
        // The leader creates the family first; the second signIn then switches the session, and a
        // new view model is built so that it loads as the joining user.
        val familyNo = createAsLeader(family())
        backend.signIn("13800000002")
        val vm = family()
        vm.openJoinSheet()
        vm.onJoinNoChange("99999999")
        vm.peek()
        // An unknown number still yields a peek result, so the test waits for joinPeek and then
        // reads the error that comes with it.
        awaitUntil { vm.uiState.joinPeek != null }
        assertEquals("没找到这个家庭，检查一下编号", vm.uiState.joinError)
        vm.onJoinNoChange(familyNo)
        vm.peek()
        awaitUntil { vm.uiState.joinPeek != null }
        assertTrue(vm.uiState.joinPeek!!.canJoin)
        vm.submitJoin()
        // Two members means the leader plus the one who joined; showJoin must then be closed.
        awaitUntil { vm.uiState.me?.isMember == true && vm.uiState.members.size == 2 }
        assertFalse(vm.uiState.showJoin)
    }

    @Test fun theLeaderDissolvesAndCannotLeave() {
        backend.signIn("13800000001")
        val vm = family()
        createAsLeader(vm)
        vm.requestLeave()
        vm.leave()
        // A leader's leave is refused: the call ends with a hint, and the user is still leader
        // afterwards.
        awaitUntil { !vm.uiState.busy && vm.uiState.hint != null }
        assertTrue(vm.uiState.me!!.isLeader)
        // Clears the refusal hint, so the later wait depends only on the dissolve's own hint.
        vm.consumeMessage()
        vm.requestDissolve()
        // Dissolving goes through a confirmation, which requestDissolve opens before dissolve is
        // called.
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
        // A newly created family has an empty fund, so any positive amount is already invalid
        // while it is typed, before any request.
        assertNotNull("the fund is empty", vm.uiState.amountError)
        vm.extract()
        assertFalse("no request goes out while the amount is invalid", vm.uiState.busy)
    }

    @Test fun onlyTheLeaderExtracts() {
        backend.formFamily() // signed in as the member 小红; the fund holds 10
        val vm = family()
        assertFalse(vm.uiState.me!!.isLeader)
        vm.requestExtract()
        vm.onExtractAmountChange("5")
        vm.extract()
        awaitUntil { !vm.uiState.busy && vm.uiState.extractError != null }
        // The member's failed extract leaves the balance reported by getMe at the full 10.
        assertEquals(10, (runBlocking { sdk.eventService.getMe() } as Result.Success).value.balance)
    }

    @Test fun aResentExtractIsPaidOnce() {
        val familyNo = backend.formFamily()
        backend.signIn("13800000001")
        val uid = sdk.session.currentUserId()!!
        // An extract the server paid but whose answer never came back: the app still holds it under its key.
        runBlocking { sdk.eventService.extractFunds(4, "family-lost") }
        // Saves the same amount and key that the server already paid, as the app would keep them
        // after a lost answer.
        sdk.prefsCache.savePendingRequest("extract", familyNo, uid, JSONObject().put("amount", 4).put("idempotency_key", "family-lost"))
        val vm = family()
        vm.requestExtract()
        vm.onExtractAmountChange("9")
        // While a request is pending, typing 9 does not replace the saved amount of 4, so the
        // resend repeats the original request.
        assertEquals("the pending amount stays", "4", vm.uiState.inputText)
        vm.extract()
        awaitUntil { !vm.uiState.busy && vm.uiState.hint != null }
        assertEquals(listOf(4), extracted(uid))
        // The server sees the known key and does not pay again: one payout of 4, and the fund goes
        // from 10 to 6.
        assertEquals(6, vm.uiState.me!!.balance)
    }

    @Test fun aSavedExtractRefusedForGoodIsDropped() {
        val familyNo = backend.formFamily()
        backend.signIn("13800000001")
        val uid = sdk.session.currentUserId()!!
        // A saved extract for more than the fund (10) holds: the server refuses it every time.
        sdk.prefsCache.savePendingRequest("extract", familyNo, uid, JSONObject().put("amount", 50).put("idempotency_key", "family-stale"))
        val vm = family()
        vm.requestExtract()
        vm.extract()
        awaitUntil { !vm.uiState.busy && vm.uiState.extractError != null }
        // A refusal that will always repeat removes the saved request, both from uiState and from
        // the cache checked next, so a new amount can be sent.
        assertFalse("the refused request is dropped", vm.uiState.hasExtractRequest)
        assertNull(sdk.prefsCache.loadPendingRequest("extract", familyNo, uid))
        vm.onExtractAmountChange("5")
        vm.extract()
        awaitUntil { !vm.uiState.busy && vm.uiState.hint != null }
        assertEquals(listOf(5), extracted(uid))
    }
}
