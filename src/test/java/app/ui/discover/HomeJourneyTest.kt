package app.ui.discover

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import app.account.sdk
import app.invite.loginAs
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.start.Ui
import app.testing.StubBackendRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home tab as 小明 sees it after the first run: header with his picture, carousel, sections; a pull reloads it; a slide opens its page. */
@RunWith(RobolectricTestRunner::class)
class HomeJourneyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun click(matcher: SemanticsMatcher) {
        Ui(compose).await { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher, useUnmergedTree = true).onFirst().performClick()
        Ui(compose).settle()
    }

    @Test fun homeFeedShowsItsSectionsAndPullReloadsThem() {
        backend.loginAs("13800000001")
        // 小明's own picture, which nothing else on the home tab shows
        synchronized(backend.server.store) {
            backend.server.store.files["me.png"] = backend.server.store.files.getValue("placeholder.png")
            backend.server.store.user("u1").put("avatar_url", "/files/me.png")
        }
        compose.startApp()
        // the header beside the nickname loads it as the Mine tab does
        Ui(compose).awaitPicture("/files/me.png")
        listOf("小明", "1,200", "欢迎加入", "热门任务", "生活习惯问卷", "推荐阅读", "如何识别诈骗短信", "金币兑换", "抽纸 10 包").forEach { compose.see(it) }
        compose.onNode(hasContentDescription("每日签到领金币"), useUnmergedTree = true).assertExists()
        // coins credited elsewhere (no push): a pull on the list fetches the new balance
        synchronized(backend.server.store) { backend.server.store.wallet("u1").balance = 1500 }
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeDown(startY = top, endY = bottom) }
        compose.see("1,500")
        // the pull's spinner stops once every section is back
        val spinner = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
        Ui(compose).await { compose.onAllNodes(spinner, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        // a card in 热门任务 opens that task, not the 任务 tab
        compose.tap("生活习惯问卷")
        compose.see("任务详情")
    }

    /** 金币兑换 two to a page (the brand style the backend serves): a good page shows no error, and scrolling brings the next. */
    @Test fun productsSectionLoadsTheNextPageOnScroll() {
        backend.loginAs("13800000001")
        synchronized(backend.server.store) {
            val ui = JSONObject(java.io.File("src/main/assets/brand-style-defaults.json").readText())
            val sections = ui.getJSONObject("pages").getJSONObject("home").getJSONArray("sections")
            (0 until sections.length()).map { sections.getJSONObject(it) }.first { it.getString("id") == "products" }
                .getJSONObject("settings").put("page_size", 2)
            backend.server.store.seed.getJSONObject("client_config").put("ui", ui)
        }
        compose.startApp()
        Ui(compose).await { sdk.styleCache.style.findBlock("home", "products")?.readInt("page_size") == 2 }
        compose.see("保温杯 500ml")
        assertFalse(Ui(compose).shows("加载失败"))
        repeat(3) { compose.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeUp() }; Ui(compose).settle() }
        compose.see("视频会员周卡")
    }

    @Test fun carouselSlidesOpenTheirPages() {
        backend.loginAs("13800000001")
        synchronized(backend.server.store) {
            backend.server.store.seed.getJSONArray("banners")
                .put(JSONObject().put("id", "b5").put("title", "公告").put("image_url", "/files/placeholder.png").put("link_type", "MESSAGE").put("target_id", "m1"))
                .put(JSONObject().put("id", "b6").put("title", "官网").put("image_url", "/files/placeholder.png").put("link_type", "EXTERNAL").put("external_url", "https://example.com/a"))
        }
        val activity = compose.startApp()
        // each slide as AppNavContent.handleBanner routes its link type (PAGE, PRODUCT, READING, DETAIL, MESSAGE), then back home
        val slides = listOf("b1" to "立即签到", "b2" to "原生木浆，柔软亲肤。", "b3" to "规律作息能让人精力充沛。",
            "b4" to "本月活动：完成任务、签到、阅读均可获得金币，兑换商城好物。", "b5" to "家庭计划已上线")
        slides.forEachIndexed { i, (id, page) ->
            click(hasContentDescription("第${i + 1}张轮播图"))
            click(hasTestTag("discover-slide-$id"))
            compose.see(page, substring = true)
            activity.onBackPressedDispatcher.onBackPressed()
            compose.see("热门任务")
        }
        // EXTERNAL: an http(s) link goes to the browser
        click(hasContentDescription("第6张轮播图"))
        click(hasTestTag("discover-slide-b6"))
        assertEquals("https://example.com/a", shadowOf(activity).nextStartedActivity.dataString)
    }
}
