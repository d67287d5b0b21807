package zzdiag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import app.invite.loginAs
import app.invite.startApp
import app.invite.tap
import app.invite.see
import app.testing.StubBackendRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZzDiagTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    fun channel() {
        backend.loginAs("13800000001")
        compose.startApp()
        compose.tap("我的")
        compose.tap("渠道管理")
        compose.see("代理 · 小明")
        Thread.sleep(3000); compose.waitForIdle()
        println("DIAGCH " + compose.onRoot(useUnmergedTree = true).printToString(maxDepth = 40))
    }

    @Test fun invite() {
        compose.startApp()
        Thread.sleep(3000); compose.waitForIdle()
        val s = app.account.sdk
        println("DIAGINV2 vis=" + s.rewardGate.visibleFlow.value + " uid=" + s.session.userId + " used=" + s.session.isInviteCodeUsed(s.session.userId ?: "x") + " claim=" + s.rewardGate.startClaim())
        println("DIAGINV3 " + kotlinx.coroutines.runBlocking { s.authService.syncAccount() })
    }

    @Test fun feedback() {
        compose.startApp()
        compose.tap("我的")
        compose.tap("客服与反馈")
        compose.tap("提交新的反馈")
        compose.see("问题分类 *")
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction()).onFirst().performTextInput("积分一直没有到账，请帮忙看看")
        compose.onAllNodes(androidx.compose.ui.test.hasText("提交反馈"), useUnmergedTree = true).onLast().performClick()
        Thread.sleep(3000); compose.waitForIdle()
        println("DIAGFB " + compose.onRoot(useUnmergedTree = true).printToString(maxDepth = 40))
    }
}
