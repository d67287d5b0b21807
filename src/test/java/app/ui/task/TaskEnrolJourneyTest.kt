package app.ui.task

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.invite.loginAs
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.start.Ui
import app.testing.StubBackendRule
import com.ad.app.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A task's detail as 小明 reaches it from the 任务 tab: pick an issue, fill the enrolment form, enrol and claim. */
@RunWith(RobolectricTestRunner::class)
class TaskEnrolJourneyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The rule runs effects on an unconfined dispatcher, so after a request they resume on the thread that ended it,
     * not on the main looper as on a device; a navigation from there would fail the lifecycle's main-thread check.
     * Set just before that step: set before the launch, it keeps compose from ever getting idle.
     */
    private fun acceptEffectThreads() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        val device = DefaultTaskExecutor()
        override fun executeOnDiskIO(runnable: Runnable) = device.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = device.postToMainThread(runnable)
        override fun isMainThread() = true
    })

    @After fun restoreThreads() = ArchTaskExecutor.getInstance().setDelegate(null)

    /** Pick the second issue, fill the form (text, choice and a private picture), enrol, then start: the issue is claimed. */
    @Test fun enrolWithTheFormThenClaimTheIssue() {
        val activity = openTheFormWithAPicture()
        compose.see("报名资料")
        compose.type(0, "杭州")
        compose.tap("请选择")
        compose.tap("26-35")
        compose.tap("我已了解报名资料用途、保留期限及任务要求，同意提交本版本资料。")
        compose.tap("选择私有图片")
        compose.pickPicture(activity)
        compose.see("身份截图 · 已上传 1 张")
        compose.tap("提交报名")
        acceptEffectThreads()
        compose.tap("开始任务")
        compose.see("参与详情")
        val execution = synchronized(backend.server.store) { backend.server.store.executions.single() }
        assertEquals("i3" to "IN_PROGRESS", execution.getString("issue_id") to execution.getString("status"))
        val answers = synchronized(backend.server.store) { backend.server.store.enrollments.single().getJSONObject("answers") }
        assertEquals("杭州" to 1, answers.getString("city") to answers.getJSONArray("proof").length())
    }

    /** As 小明, opens the survey's enrolment form for its second issue; the form also asks for a private picture (身份截图). */
    private fun openTheFormWithAPicture(): MainActivity {
        synchronized(backend.server.store) {
            backend.server.store.seed.getJSONArray("tasks").getJSONObject(1).getJSONObject("enrollment").getJSONArray("fields")
                .put(JSONObject().put("code", "proof").put("title", "身份截图").put("kind", "IMAGE").put("required", true)
                    .put("privacy", "SENSITIVE").put("purpose", "核对身份").put("retention_days", 30))
        }
        backend.loginAs("13800000001")
        val activity = compose.startApp()
        compose.tap("任务")
        compose.tap("问卷调查")
        compose.tap("生活习惯问卷")
        compose.tap("1 月")
        compose.tap("立即参与")
        return activity
    }

    /**
     * The city is typed while the picture uploads: when the upload ends the city is still there, next to the picture.
     * The stand-in answers a request while holding its store, so holding the store keeps the upload in flight meanwhile.
     */
    @Test fun aFieldTypedWhileThePictureUploadsIsKept() {
        val activity = openTheFormWithAPicture()
        compose.tap("我已了解报名资料用途、保留期限及任务要求，同意提交本版本资料。")
        compose.tap("选择私有图片")
        synchronized(backend.server.store) {
            compose.pickPicture(activity)
            compose.see("上传中…")
            compose.type(0, "杭州")
        }
        compose.see("身份截图 · 已上传 1 张")
        compose.onAllNodes(hasSetTextAction())[0].assertTextContains("杭州")
    }

    /** Opens the form once 立即参与 takes taps (it is busy while the task reloads), fills it and submits. */
    private fun fillTheSurveyForm() {
        Ui(compose).await { compose.onAllNodes(hasText("立即参与") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap("立即参与")
        compose.type(0, "杭州")
        compose.tap("请选择")
        compose.tap("26-35")
        compose.tap("我已了解报名资料用途、保留期限及任务要求，同意提交本版本资料。")
        compose.tap("提交报名")
    }

    /** A guest submits the form: the WeChat-login prompt shows at once; back from logging in, the form goes through. */
    @Test fun guestSubmittingTheFormIsAskedToLogInWithWechat() {
        val activity = compose.startApp()
        compose.tap("任务")
        compose.tap("问卷调查")
        compose.tap("生活习惯问卷")
        fillTheSurveyForm()
        compose.see("需要微信登录")
        compose.tap("微信登录后报名")
        compose.tap("微信一键登录")
        compose.see("微信登录成功")
        activity.onBackPressedDispatcher.onBackPressed()
        Ui(compose).settle()
        fillTheSurveyForm()
        compose.see("报名已提交")
    }
}
