/*
 * Checks the rules that the task journeys rest on, below the screens. Form validation is called
 * directly. The view models (TaskViewModel, EnrollmentViewModel) are polled until they are done
 * loading, and the actions (ClaimTaskAction, AppealSubmitAction, SubmitEvidenceCoroutine) are
 * launched on a main-thread scope with Compose state flags that the test then polls. Staff steps,
 * such as approving an enrolment or reviewing evidence, are done by calling the stub server
 * directly. The longest path enrols in t3, has the enrolment approved, claims i4, uploads and
 * submits the evidence, has it reviewed, and then reloads the detail to read the outcome.
 */
package app.ui.task

import androidx.compose.runtime.mutableStateOf
import app.account.awaitUntil
import app.account.sdk
import app.account.startAsGuest
import app.account.startAsMember
import app.account.value
import app.model.TaskEvidenceImage
import app.testing.StubBackendRule
import app.ui.components.AppMessageState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the task journeys rest on: required enrolment fields, the login wall, review and pay, one appeal, one claim. */
@RunWith(RobolectricTestRunner::class)
class TaskJobsTest {
    @get:Rule val backend = StubBackendRule()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for the others;
     * Main.immediate starts each action right away on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * busy starts true and the action clears it when it ends; the claimed id arrives through the
     * callback, and reaching the bind wall fails the test, since callers are members.
     */
    private fun claim(issueId: String): String {
        var id: String? = null
        val busy = mutableStateOf(true)
        scope.launch { ClaimTaskAction(sdk.taskApi, issueId, AppMessageState(), { id = it }, { fail("bind wall") }, busy) }
        awaitUntil { !busy.value }
        return id ?: error("not claimed")
    }

    /**
     * A new view model on each call, so the detail reflects what the server holds after each
     * review.
     */
    private fun detail(id: String) = EnrollmentViewModel(sdk, id).also { vm -> awaitUntil { !vm.state.loading } }

    @Test fun enrolmentNeedsTheRequiredFields() {
        // Signs in as a member before fetching t2, whose enrolment form is validated below.
        val fields = runBlocking { startAsMember(); sdk.taskApi.fetchTask("t2", null) }.value().enrollmentForm
        try {
            // The answer has an age but no city, so validation fails on the required city.
            validateAndCollect(fields, JSONObject().put("age", "18-25").toString())
            fail("missing city accepted")
        } catch (e: IllegalArgumentException) {
            assertEquals("请填写所在城市", e.message)
        }
        try {
            // The city is present, but 99 is not among the age options.
            validateAndCollect(fields, JSONObject().put("city", "杭州").put("age", "99").toString())
            fail("unknown option accepted")
        } catch (e: IllegalArgumentException) {
            assertEquals("年龄段的选项不合法", e.message)
        }
    }

    @Test fun guestEnrolmentShowsTheLoginWall() {
        startAsGuest()
        val vm = TaskViewModel(sdk, "t1")
        awaitUntil { !vm.uiState.loading }
        // The answers are empty because a guest is stopped before the form matters: the bind wall
        // opens and no message is shown.
        vm.submitAnswers(JSONArray())
        awaitUntil { !vm.uiState.submitting }
        assertTrue(vm.uiState.bindWall)
        assertNull(vm.uiState.message)
    }

    /** A REVIEW task: enrol, staff approves the enrolment, then the issue is claimed. */
    private fun enrolledExecutionOfT3(): String {
        val vm = TaskViewModel(sdk, "t3")
        awaitUntil { !vm.uiState.loading }
        vm.submitAnswers(JSONArray())
        awaitUntil { vm.uiState.enrolledSheet && !vm.uiState.loading }
        // Enrolment in t3 waits for review, so staff approval is needed before the issue can be
        // claimed.
        assertEquals("待报名审核", vm.uiState.task!!.statusLabel)
        backend.server.reviewEnrollment(vm.uiState.task!!.enrollment!!.id, true)
        return claim("i4")
    }

    /** enrolled → submitted → approved pays the reward; a finished execution cannot be abandoned. */
    @Test fun evidenceIsReviewedAndPaid() {
        startAsMember()
        // The balance is read before the execution, so the reward can be checked as an increase of
        // 100.
        val balance = runBlocking { sdk.walletRepository.refresh() }.value().balance
        val id = enrolledExecutionOfT3()
        submitEvidence(id)
        assertEquals("SUBMITTED", detail(id).state.detail!!.status)
        backend.server.review(id, true)
        val approved = detail(id).state.detail!!
        assertEquals("APPROVED", approved.status)
        assertEquals("已通过", approved.progress!!.statusLabel)
        // Once approved, an execution can no longer be abandoned.
        assertFalse(approved.canAbandon())
        assertEquals(balance + 100, runBlocking { sdk.walletRepository.refresh() }.value().balance)
    }

    @Test fun rejectedExecutionCanBeAppealedOnce() {
        startAsMember()
        val id = enrolledExecutionOfT3()
        submitEvidence(id)
        backend.server.review(id, false, "截图模糊")
        assertTrue(detail(id).state.detail!!.progress!!.canAppeal)
        val dialog = mutableStateOf(true)
        val reason = mutableStateOf("已重新关注")
        scope.launch { AppealSubmitAction(sdk.taskApi, id, AppMessageState(), {}, reason, dialog) }
        // The dialog flag drops when the appeal has been sent, and the reason field is then
        // emptied.
        awaitUntil { !dialog.value }
        assertEquals("", reason.value)
        val after = detail(id).state.detail!!.progress!!
        assertEquals(1, after.appeals.size)
        // One appeal recorded, and no second one allowed.
        assertFalse(after.canAppeal)
    }

    @Test fun anIssueIsClaimedOnlyOnce() {
        startAsMember()
        claim("i1")
        // The second claim of i1 by the same member fails.
        val result = runBlocking { sdk.taskApi.claimIssue("i1") }
        assertTrue(result is app.bootstrap.Result.Failure)
    }

    /** Uploads one screenshot per image requirement and a text per text requirement, then submits. */
    private fun submitEvidence(executionId: String) {
        val progress = detail(executionId).state.detail!!.progress!!
        // Every text requirement gets the answer A123, keyed by its code.
        val texts = progress.requirements.filter { it.kind == "TEXT" }.associate { it.code to "A123" }
        val images = progress.requirements.filter { it.kind == "IMAGE" }.associate { r ->
            r.code to listOf<TaskEvidenceImage>(runBlocking { sdk.taskApi.uploadScreenshot(executionId, r.code, byteArrayOf(1, 2, 3)) }.value())
        }
        val busy = mutableStateOf(true)
        scope.launch {
            // Builds the submit routine with the collected answers as state and invokes it; it
            // clears busy when it ends.
            SubmitEvidenceCoroutine(progress, sdk.taskApi, executionId, AppMessageState(), {}, mutableStateOf(texts), mutableStateOf(images), busy)()
        }
        awaitUntil { !busy.value }
    }
}
