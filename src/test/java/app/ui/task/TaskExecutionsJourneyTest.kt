package app.ui.task

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.invite.loginAs
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.start.Ui
import app.testing.StubBackendRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 小明's executions as he reaches them from the 任务 tab: 我的报名 with its filter and abandon, an execution's detail, the task-work page. */
@RunWith(RobolectricTestRunner::class)
class TaskExecutionsJourneyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun executions() = synchronized(backend.server.store) { backend.server.store.executions.map { JSONObject(it.toString()) } }

    /** My executions: filter by status, abandon one after confirming. */
    @Test fun myExecutionsFilterAndAbandon() {
        backend.loginAs("13800000001")
        kotlinx.coroutines.runBlocking { app.account.sdk.taskApi.claimIssue("i1") }
        compose.startApp()
        compose.tap("任务")
        compose.onNodeWithContentDescription("我的报名").performClick()
        compose.tap("已通过")
        compose.see("这个分组下还没有记录")
        compose.tap("执行中")
        compose.see("下载体验「天气助手」")
        compose.press("放弃执行")
        compose.tap("确认放弃")
        compose.see("已放弃本次参与并释放名额，同一批次不可重新领取")
        assertEquals("ABANDONED", executions().single().getString("status"))
    }

    /** Execution detail: reveal a private enrolment field, hand in text and a screenshot, then appeal the rejection. */
    @Test fun executionDetailEvidenceRevealAndAppeal() {
        backend.loginAs("13800000001")
        val id = surveyInProgress()
        val activity = compose.startApp()
        compose.tap("任务")
        compose.onNodeWithContentDescription("我的报名").performClick()
        compose.tap("生活习惯问卷")
        compose.see("参与详情")
        compose.tap("查看")
        compose.see("杭州")
        compose.type(0, "Q-2048")
        compose.press("完成页截图")
        compose.pickPicture(activity)
        compose.tap("提交全部材料")
        compose.see("材料待审核")
        assertEquals("SUBMITTED", executions().single().getString("status"))
        backend.server.review(id, false, "截图模糊")
        compose.tap("刷新验收进度")
        compose.see("审核意见：截图模糊")
        compose.type(0, "已重新截图")
        compose.tap("提交申诉")
        Ui(compose).await { executions().single().getJSONArray("appeals").length() == 1 }
    }

    /** The task-work page lists the executions in progress and leads back to their task. */
    @Test fun taskWorkListsExecutionsInProgress() {
        backend.loginAs("13800000001")
        val id = surveyInProgress()
        compose.startApp()
        compose.tap("任务")
        compose.tap("问卷调查")
        compose.tap("生活习惯问卷")
        compose.tap("执行中的任务")
        compose.see("记录 $id")
        compose.tap("生活习惯问卷")
        compose.see("任务详情")
    }
}
