/*
 * Covers the task centre in two ways: flows through the 任务 tab (filter by type, search) that check
 * what is and is not on screen, and CheckInViewModel tests where a refresh overlaps another load.
 * Those tests start one load, start a second before the first ends, then wait and check that no
 * busy flag is left set.
 */
package app.ui.task

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.account.awaitUntil
import app.account.sdk
import app.account.startAsGuest
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.model.BrandStyle
import app.start.Ui
import app.testing.StubBackendRule
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task centre as a user reaches it from the start: the 任务 tab by type, and its search. */
@RunWith(RobolectricTestRunner::class)
class TaskTabTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun taskCentreListsTasksByType() {
        compose.startApp()
        compose.tap("任务")
        compose.see("下载体验「天气助手」")
        compose.tap("问卷调查")
        compose.see("生活习惯问卷")
        // The type filter must also remove tasks of other types, not only show the survey.
        assertFalse(Ui(compose).shows("下载体验「天气助手」"))
        compose.tap("生活习惯问卷")
        compose.see("任务详情")
    }

    @Test fun searchFindsTasksByKeyword() {
        compose.startApp()
        compose.tap("任务")
        compose.onNodeWithContentDescription("搜索任务").performClick()
        compose.see("下载体验「天气助手」")
        compose.type(0, "问卷")
        compose.tap("搜索")
        compose.see("生活习惯问卷")
        // The search result drops the download task, which was listed before the keyword was
        // entered.
        assertFalse(Ui(compose).shows("下载体验「天气助手」"))
    }

    /** A type picked while a pull-to-refresh runs still ends the refresh. */
    @Test fun aCategoryPickedDuringAPullDoesNotLeaveTheRefreshStuck() {
        startAsGuest()
        val vm = CheckInViewModel(sdk) { BrandStyle.DEFAULT }
        awaitUntil { vm.state.loaded && !vm.state.loading }
        // The pull starts the refresh, and picking a type at once starts another load while that
        // refresh is still running.
        vm.startSyncing()
        vm.selectCategory("SURVEY")
        awaitUntil { !vm.state.loading }
        assertFalse("refreshing cleared", vm.state.refreshing)
    }

    /** One task to a page: a pull while the next page loads still leaves paging open. */
    @Test fun aPullDuringAPageLoadDoesNotLeavePagingStuck() {
        val ui = JSONObject(java.io.File("src/main/assets/brand-style-defaults.json").readText())
        // Reads the default brand style from the assets and sets page size 1 on the task page's
        // first section, so a second page exists and hasMore is true.
        ui.getJSONObject("pages").getJSONObject("task").getJSONArray("sections").getJSONObject(0).getJSONObject("settings").put("page_size", 1)
        val style = BrandStyle.parseOrNull(ui.toString())!!
        startAsGuest()
        val vm = CheckInViewModel(sdk) { style }
        awaitUntil { vm.state.loaded && !vm.state.loading && vm.state.hasMore }
        // Starts loading the next page; loadingMore is already set when the call returns, so the
        // pull below overlaps it.
        vm.refreshAvailability()
        assertTrue(vm.state.loadingMore)
        vm.startSyncing()
        awaitUntil { !vm.state.refreshing }
        assertFalse("loadingMore cleared", vm.state.loadingMore)
    }
}
