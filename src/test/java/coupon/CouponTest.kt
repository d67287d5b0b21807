/*
 * Checks coupon activities on Robolectric against the stub backend: two tests drive ClaimViewModel
 * and one drives the Compose UI. The open helper returns a view model only after its first load
 * has finished, so assertions read settled state. The claim test opens a fresh view model after
 * each claim to see the server's answer. The UI test starts from the task tab and expects a claim
 * to launch an activity for a coupon URL, then finds the claim under 我的优惠券.
 */
package coupon

import app.account.awaitUntil
import app.account.sdk
import app.account.startAsGuest
import app.testing.StubBackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.invite.see
import app.invite.startApp
import app.invite.tap
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CouponTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun open(mode: String, id: String? = null) = ClaimViewModel(sdk, mode, id).also { vm -> awaitUntil { !vm.state.loading } }

    @Test fun activitiesByCategory() {
        startAsGuest()
        val vm = open("activities")
        assertNull(vm.state.error)
        assertTrue(vm.state.activities.size >= 3)
        val food = vm.state.categories.indexOf("美食")
        assertTrue(food >= 0)
        // The selectable list has an extra entry ahead of state.categories, and index 0 shows
        // several categories. So 美食 at position 2 of categories is selected as 3.
        vm.selectCategory(food + 1)
        awaitUntil { !vm.state.loading }
        assertTrue(vm.state.activities.isNotEmpty())
        // Items carry the category code food, not the 美食 label.
        assertTrue(vm.state.activities.all { it.category == "food" })
        vm.selectCategory(0)
        awaitUntil { !vm.state.loading }
        assertTrue(vm.state.activities.map { it.category }.toSet().size > 1)
    }

    @Test fun claimIsRefusedTwiceAndAfterTheActivityEnds() {
        startAsGuest()
        // This view model is discarded; the next open reloads ca1 so canClaim reflects the claim
        // just made.
        open("activity", "ca1").apply { claim(); awaitUntil { !state.claiming } }
        val again = open("activity", "ca1")
        assertFalse(again.state.activity!!.canClaim)
        again.claim()
        awaitUntil { !again.state.claiming }
        assertNull(again.state.redirect)
        // A refused claim sets no redirect and reports the reason in pageError.
        assertEquals("已领取过该活动", again.state.pageError)

        val over = open("activity", "ca3")
        assertFalse(over.state.activity!!.canClaim)
        over.claim()
        awaitUntil { !over.state.claiming }
        assertEquals("活动已结束", over.state.pageError)
        // Only the first ca1 claim counts; the repeat and the ended ca3 add none.
        assertEquals(1, open("claims").state.claims.size)
    }

    @Test fun claimFromTheTaskCentreOpensTheCouponPage() {
        val activity = compose.startApp()
        compose.tap("任务")
        compose.tap("领券优惠")
        compose.tap("外卖满 30 减 5")
        compose.tap("去领券")
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity below can
        // still read it.
        compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("https://example.invalid/coupon/food", shadowOf(activity).nextStartedActivity.dataString)
        // the detail now shows the activity claimed
        compose.onNodeWithText("去领券").assertIsNotEnabled()
        // back on the activities page, the claim shows under 我的优惠券
        activity.onBackPressedDispatcher.onBackPressed()
        // Waits for the activities page to show again before clicking, so the click does not miss
        // the node.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("我的优惠券").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("我的优惠券").performClick()
        compose.tap("外卖满 30 减 5")
        // The claims list shows the same activity as claimed.
        compose.see("领取状态：已领取")
    }
}
