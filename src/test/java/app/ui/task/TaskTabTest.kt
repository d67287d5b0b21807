package app.ui.task

import app.account.withMainActivity
import app.start.Ui
import app.testing.StubBackendRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The task tab as a user reaches it from the start: pass the first run, open 任务, open a task. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TaskTabTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Test fun taskTabListsTasksAndOpensOne() {
        withMainActivity {
            val ui = Ui(compose)
            ui.passLaunch()
            ui.tap("任务")
            // The list composes what is on screen: scroll the task card into view first.
            ui.await { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("下载体验「天气助手」"))
            ui.tap("下载体验「天气助手」")
            ui.awaitText("任务详情")
            ui.awaitText("立即参与")
        }
    }
}
