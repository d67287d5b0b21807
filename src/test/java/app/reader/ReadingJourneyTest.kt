package app.reader

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.account.sdk
import app.account.value
import app.start.Ui
import app.account.withMainActivity
import app.invite.see
import app.invite.startApp
import app.invite.tap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the start: the 阅读 tab lists the articles, one opens, and its like button toggles. */
@RunWith(RobolectricTestRunner::class)
class ReadingJourneyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun readingTabOpensAnArticleAndLikesIt() {
        withMainActivity {
            val ui = Ui(compose)
            ui.passLaunch()
            // The tab, not the home tile of the same name: the lowest 阅读 on screen.
            ui.awaitText("阅读")
            val tabs = compose.onAllNodesWithText("阅读", useUnmergedTree = true)
            val tab = tabs.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index
            tabs[tab].performClick()
            val title = runBlocking { sdk.offerService.listReadings(page = 1, pageSize = 5) }.value().items.first().title
            // The card, not its title line: on the small test screen the title sits under the tab bar.
            ui.awaitText(title)
            compose.onAllNodes(hasText(title) and hasClickAction()).onFirst().performClick()
            fun likeButton(label: String) = compose.onAllNodes(hasContentDescription(label), useUnmergedTree = true)
            ui.await { likeButton("点赞").fetchSemanticsNodes().isNotEmpty() }
            likeButton("点赞").onFirst().performClick()
            ui.await { likeButton("取消点赞").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** From the 阅读 tab's search button: a keyword finds its article, is kept in the history, and the result opens. */
    @Test fun searchArticlesFromTheReadingTab() {
        compose.startApp()
        val tabs = compose.onAllNodesWithText("阅读", useUnmergedTree = true)
        tabs[tabs.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index].performClick()
        compose.onAllNodes(hasContentDescription("搜索阅读知识"), useUnmergedTree = true).onFirst().performClick()
        compose.see("输入关键词开始搜索。")
        compose.onNode(hasSetTextAction()).performTextInput("电池")
        compose.tap("搜索")
        compose.see("“电池”的搜索结果")
        assertEquals(listOf("电池"), sdk.session.getHistory(app.invite2.AdSession.Destination.Search))
        compose.tap("手机电池保养指南")
        compose.see("使用原装充电器", substring = true)
    }

    /** From the start: when the 阅读 tab's articles fail to load but its categories load, their error shows with a retry. */
    @Test fun failedArticlesShowTheirErrorWithRetry() {
        compose.startApp()
        synchronized(backend.server.store) { backend.server.store.seed.getJSONArray("reading_categories").getJSONObject(0).remove("name") }
        val tabs = compose.onAllNodesWithText("阅读", useUnmergedTree = true)
        tabs[tabs.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index].performClick()
        compose.see("请求格式错误")
        compose.see("重试")
        assertFalse(Ui(compose).shows("分类加载失败：请求格式错误"))
    }
}
