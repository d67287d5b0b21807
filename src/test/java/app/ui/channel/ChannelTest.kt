/*
 * Exercises channel management against the stub backend. Most tests log in a seeded account, build
 * a ChannelViewModel on the shared sdk and poll its state until busy or saving clears. The last
 * test opens the same screen from the app's Mine tab through Compose and pages through the member
 * list.
 */
package app.ui.channel

import app.account.awaitUntil
import app.account.sdk
import app.account.startAsGuest
import app.invite.loginAs
import app.model.ChannelRates
import app.testing.StubBackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import app.invite.see
import app.invite.startApp
import app.invite.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChannelTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Creates a fresh view model and blocks until its first load is no longer busy, so callers can
     * read state at once.
     */
    private fun loaded() = ChannelViewModel(sdk).also { vm -> awaitUntil { !vm.state.busy } }

    @Test fun agentSeesTreeMembersAndCommissions() {
        backend.loginAs("13800000001")
        val vm = loaded()
        assertNull(vm.state.error)
        assertEquals("AGENT", vm.state.profile!!.role)
        val leader = vm.state.leaders.single { it.name == "小红" }
        assertTrue(vm.state.members.any { it.nickname == "阿强" })
        // Filtering by a leader's id narrows members to that leader's team.
        vm.search(leaderId = leader.id)
        awaitUntil { !vm.state.busy }
        assertTrue(vm.state.members.all { it.nickname == "阿强" })
        // The keyword search also clears the leader filter, and an unknown keyword leaves the list
        // empty.
        vm.search(leaderId = null, keyword = "不存在的人")
        awaitUntil { !vm.state.busy }
        assertTrue(vm.state.members.isEmpty())
        // Turning on commissions is only checked to finish without an error.
        vm.search(showCommissions = true)
        awaitUntil { !vm.state.busy }
        assertNull(vm.state.error)
    }

    @Test fun agentSetsLeaderRatesWithinItsOwn() {
        backend.loginAs("13800000001")
        val vm = loaded()
        val leader = vm.state.leaders.single { it.name == "小红" }
        vm.selectLeader(leader)
        assertEquals(leader.id, vm.state.editor!!.leaderId)
        // more than the agent's own rate is refused and keeps the editor open
        vm.submitRates(ChannelRates(adRateBp = 10000, taskRateBp = 0, marketingRateBp = 0))
        awaitUntil { !vm.state.saving }
        assertNotNull(vm.state.editError)
        assertNotNull(vm.state.editor)
        val cap = vm.state.profile!!.rates
        // Rates equal to the agent's own are accepted: the editor closes and the reloaded leader
        // list carries the new ad rate.
        vm.submitRates(ChannelRates(cap.adRateBp, cap.taskRateBp, 0))
        awaitUntil { !vm.state.saving && !vm.state.busy }
        assertNull(vm.state.editor)
        assertEquals(cap.adRateBp, vm.state.leaders.single { it.id == leader.id }.rates.adRateBp)
        // the dialog's percent field: two decimals at most, 0–100 %
        assertEquals(1250, parseRatePercent("12.5"))
        assertEquals(10000, parseRatePercent("100"))
        assertNull(parseRatePercent("100.01"))
        assertNull(parseRatePercent("1.234"))
        assertNull(parseRatePercent("-1"))
    }

    @Test fun onlyChannelLeadersSeeChannelManagement() {
        startAsGuest()
        val vm = loaded()
        // A guest has no profile and gets the no-permission error.
        assertNull(vm.state.profile)
        assertEquals("暂无渠道管理权限", vm.state.error)
        // A logged-in account that is not a channel leader gets the same error.
        backend.loginAs("13800000003")
        assertEquals("暂无渠道管理权限", loaded().state.error)
    }

    @Test fun agentOpensChannelManagementFromTheMineTab() {
        backend.loginAs("13800000001")
        // 20 more members than the 2 seeded: a second page of members
        synchronized(backend.server.store) {
            // Each new user is placed under agent u1 through channel_identity.agent_id.
            repeat(20) { i -> backend.server.store.newUser(false).put("nickname", "新成员$i").getJSONObject("channel_identity").put("agent_id", "u1") }
        }
        compose.startApp()
        compose.tap("我的")
        compose.tap("渠道管理")
        compose.see("代理 · 小明")
        compose.see("阿强")
        val list = compose.onNodeWithTag("channel-list")
        // The load-more entry sits below the first page, so the list is scrolled to it first; the
        // last new member is reachable only once the second page has loaded.
        list.performScrollToNode(hasText("加载更多"))
        compose.tap("加载更多")
        list.performScrollToNode(hasText("新成员19"))
    }
}
