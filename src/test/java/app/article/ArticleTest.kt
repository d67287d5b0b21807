/*
 * Drives ArticleViewModel against the stub server through the shared sdk, after startAsMember logs
 * in. open() picks the first reading and waits until both the article and the next entry are
 * loaded. Its actions complete asynchronously, so each test polls uiState with awaitUntil before
 * asserting. The tests cover liking, the read reward that needs a minimum stay, and the
 * interstitial played by finishThen.
 */
package app.article

import android.app.Activity
import android.os.Looper
import app.account.awaitUntil
import app.account.sdk
import app.account.startAsMember
import app.account.value
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArticleTest {
    @get:Rule val backend = StubBackendRule()

    private fun open(): ArticleViewModel {
        // Takes the first item of the reading list, so the server seed must hold at least one
        // reading.
        val id = runBlocking { sdk.readingRepository.listReadings() }.value().items.first().id
        return ArticleViewModel(sdk, id).also { vm -> awaitUntil { !vm.uiState.loading && vm.uiState.nextEntry != null } }
    }

    @Test fun likeTogglesAndNextIsOffered() {
        startAsMember()
        val vm = open()
        val before = vm.uiState.content!!.entry.likeCount
        // toggleSubscription flips the like here: each call toggles liked and moves likeCount by
        // one, read once likePending clears.
        vm.toggleSubscription()
        awaitUntil { !vm.uiState.likePending }
        assertTrue(vm.uiState.content!!.liked)
        assertEquals(before + 1, vm.uiState.content!!.entry.likeCount)
        vm.toggleSubscription()
        awaitUntil { !vm.uiState.likePending }
        assertFalse(vm.uiState.content!!.liked)
        assertEquals(before, vm.uiState.content!!.entry.likeCount)
        assertNotNull(vm.uiState.nextEntry)
    }

    @Test fun readRewardOnlyAfterTheStayAndOnce() {
        // Lowers the seeded minimum stay to one second so the test can wait it out.
        backend.server.store.seed.getJSONObject("reading").put("min_stay_sec", 1)
        startAsMember()
        val balance = runBlocking { sdk.walletRepository.refresh() }.value().balance
        val vm = open()
        assertTrue(vm.uiState.readReward.isClaimable())
        vm.claimReward()
        awaitUntil { !vm.uiState.rewardVerifying }
        // A claim right after opening is refused by the server, and its message comes through
        // uiState.message.
        assertEquals("阅读时间不足", vm.uiState.message)
        vm.clearMessage()
        // 1.1 s exceeds the one-second stay, so the second claim succeeds.
        Thread.sleep(1_100)
        vm.claimReward()
        awaitUntil { !vm.uiState.rewardVerifying }
        assertTrue(vm.uiState.readReward.isClaimed())
        // A claim after success starts no new verification; the balance rises by exactly 10, from
        // the single successful claim.
        vm.claimReward()
        assertFalse(vm.uiState.rewardVerifying)
        assertEquals(balance + 10, runBlocking { sdk.walletRepository.refresh() }.value().balance)
        // the article reopened reports the reward as claimed
        assertTrue(ArticleViewModel(sdk, vm.uiState.content!!.entry.id).also { awaitUntil { !it.uiState.loading } }.uiState.readReward.isClaimed())
    }

    @Test fun finishingPlaysTheInterstitialBeforeLeaving() {
        startAsMember()
        // a reader past the new-user days, who accepted the agreements, with an activity in front
        synchronized(backend.server.store) { backend.server.store.user(sdk.session.currentUserId()!!).put("created_at", "2026-01-01T00:00:00+08:00") }
        val config = runBlocking { sdk.configRepository.refreshResult() }.value()
        // Saves each agreement's consentKey under its code, the map that saveAgreedVersions takes.
        sdk.session.saveAgreedVersions(config.agreements.associate { it.code to it.consentKey })
        // setup() drives the activity through create, start and resume, so it is in the
        // foreground.
        Robolectric.buildActivity(Activity::class.java).setup()
        val vm = open()
        var shownAtDone: Long? = null
        // lastShownAt is read inside the callback, so a positive value proves the ad was recorded
        // before finishThen moved on.
        vm.finishThen { shownAtDone = sdk.session.lastShownAt("interstitial_article") }
        awaitUntil { shownAtDone != null }
        assertTrue("the interstitial was not shown before leaving", shownAtDone!! > 0)
    }
}
