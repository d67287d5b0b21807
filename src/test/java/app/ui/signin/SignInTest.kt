/*
 * Tests daily sign-in through SignInViewModel and the sign-in repository, plus one flow through
 * the app's screens. Past sign-ins are seeded by writing a sign_ins map, keyed by ISO date, into
 * the user's JSON in the stub store, under a lock on the store. Dates use a fixed UTC+8 offset, so
 * the seeded keys and the checks on today name the same calendar day. Each view-model test waits,
 * via loaded, for the status and the calendar before acting, then polls the state flags after each
 * call.
 */
package app.ui.signin

import android.app.Activity
import app.account.awaitUntil
import app.account.sdk
import app.account.startAsGuest
import app.account.value
import app.bootstrap.Result
import app.testing.StubBackendRule
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.invite.see
import app.invite.startApp
import app.invite.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so the date is computed again on each read instead of once when the test object is
     * built.
     */
    private val today get() = LocalDate.now(ZoneOffset.ofHours(8))

    /**
     * Waits until loading has ended and both status and calendar are present, because tests
     * dereference both with !!.
     */
    private fun loaded() = SignInViewModel(sdk).also { vm -> awaitUntil { !vm.state.isLoading && vm.state.status != null && vm.state.calendar != null } }

    /** A missed day of this month the server lets the user make up. */
    private fun SignInViewModel.missedDay(): String = state.status!!.days.first { it.canMakeup }.date

    @Test fun signsInOnceADay() {
        startAsGuest()
        val vm = loaded()
        assertFalse(vm.state.status!!.signedToday)
        vm.claimSignInReward()
        awaitUntil { !vm.state.isSigning && vm.state.status?.signedToday == true }
        assertEquals(1, vm.state.status!!.continuousDays)
        // Clears the state from the first claim, so that the message awaited next can only come
        // from the second claim.
        vm.resetState()
        vm.claimSignInReward()
        awaitUntil { !vm.state.isSigning && vm.state.message != null }
        assertEquals("今天已经签过啦", vm.state.message)
        assertEquals(1, vm.state.status!!.continuousDays)
    }

    @Test fun seventhDayOfAStreakEarnsTheBonus() {
        startAsGuest()
        val id = sdk.session.currentUserId()
        synchronized(backend.server.store) {
            val days = JSONObject()
            (1..6).forEach { days.put(today.minusDays(it.toLong()).toString(), "normal") }
            backend.server.store.users.first { it.getString("id") == id }.put("sign_ins", days)
        }
        val vm = loaded()
        assertEquals(6, vm.state.status!!.continuousDays)
        assertFalse(vm.state.status!!.bonus.achieved)
        vm.claimSignInReward()
        awaitUntil { !vm.state.isSigning && vm.state.status?.signedToday == true }
        assertEquals(7, vm.state.status!!.continuousDays)
        assertTrue(vm.state.status!!.bonus.achieved)
    }

    @Test fun calendarPagesByMonthButNotPastTheCurrentOne() {
        startAsGuest()
        val vm = loaded()
        assertTrue(vm.state.isCalendarCurrent)
        vm.onPageChanged(1)
        // Paging forward from the current month does nothing: no load starts and the calendar
        // stays current.
        assertTrue(vm.state.isCalendarCurrent)
        assertFalse(vm.state.isCalendarLoading)
        vm.onPageChanged(-1)
        // Paging back loads the previous month; the month and year are compared with today minus
        // one month, so January goes back to December of the year before.
        awaitUntil { !vm.state.isCalendarLoading }
        val previous = today.minusMonths(1)
        assertEquals(previous.monthValue, vm.state.calendar!!.month)
        assertEquals(previous.year, vm.state.calendar!!.year)
        assertFalse(vm.state.isCalendarCurrent)
        vm.onPageChanged(1)
        awaitUntil { !vm.state.isCalendarLoading }
        assertTrue(vm.state.isCalendarCurrent)
        assertEquals(today.monthValue, vm.state.calendar!!.month)
    }

    @Test fun makeUpAMissedDayAfterTheRewardAd() {
        startAsGuest()
        // ads show only after the current agreements were accepted, and full-screen ads need an activity
        val config = runBlocking { sdk.configRepository.refreshResult() }.value()
        // Records every current agreement code with its consent key, as if all of them had been
        // accepted.
        sdk.session.saveAgreedVersions(config.agreements.associate { it.code to it.consentKey })
        Robolectric.buildActivity(Activity::class.java).setup()
        val vm = loaded()
        val date = vm.missedDay()
        vm.signInWithDate(date)
        // Stops on either outcome, an error or the date shown as signed, so a refused makeup fails
        // at the next assert rather than at the timeout; the longer timeout covers the ad step.
        awaitUntil(timeoutMs = 20_000, stepMs = 100) { vm.state.makingUpDate == null && (vm.state.makeupError != null || vm.state.status!!.days.any { it.date == date && it.isSigned }) }
        assertNull(vm.state.makeupError)
        assertTrue(vm.state.status!!.days.first { it.date == date }.makeup)
    }

    @Test fun makeUpNeedsAWatchedAdAndAMissedDay() {
        startAsGuest()
        val vm = loaded()
        val date = vm.missedDay()
        runBlocking {
            // Without an ad token the repository refuses the makeup.
            val noAd = sdk.signInRepository.makeUpSignIn(date, null)
            assertEquals("请先完整观看激励视频", (noAd as Result.Failure).error.message)
            // Today is not a missed day, so a makeup for it is refused even with a token.
            val made = sdk.signInRepository.makeUpSignIn(today.toString(), "any")
            assertEquals("该日期不可补签", (made as Result.Failure).error.message)
        }
    }

    /**
     * No guest start here: the flow runs from a fresh app launch.
     */
    @Test fun signInFromTheMineTab() {
        compose.startApp()
        compose.tap("我的")
        compose.tap("签到记录")
        compose.tap("立即签到")
        compose.see("今日已签到")
        compose.see("已连续签到 1 天")
    }
}
