package app.ads

import android.app.Activity
import app.account.awaitUntil
import app.account.sdk
import app.account.startAsMember
import app.account.value
import app.model.AdSlot
import app.model.AdType
import app.quavifen.QuaviFenController
import app.testing.StubBackendRule
import com.windmill.sdk.WindMillAd
import com.windmill.sdk.reward.WMRewardAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import reward.AdResult

/** Reward box and reward ads against the backend and the WindMill stand-in. */
@RunWith(RobolectricTestRunner::class)
class RewardAdTest {
    @get:Rule val backend = StubBackendRule()
    /**
     * Main.immediate runs the coroutines on the main looper that awaitUntil drives. SupervisorJob
     * keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After fun reset() {
        WMRewardAd.standInWatchToEnd = true
        WindMillAd.standInLoadError = 0
    }

    /** A member who accepted the current agreements, with an activity in front for full-screen ads. */
    private fun ready() {
        startAsMember()
        val config = runBlocking { sdk.configRepository.refreshResult() }.value()
        // Records each current agreement as accepted; without this the ad gate refuses, as the
        // test with no agreements shows.
        sdk.session.saveAgreedVersions(config.agreements.associate { it.code to it.consentKey })
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    /**
     * Reads the balance from the backend, not from a cached value.
     */
    private fun balance() = runBlocking { sdk.walletRepository.refresh() }.value().balance

    private fun openBox(): QuaviFenController =
        QuaviFenController(sdk, scope, onMessage = {}).also { box ->
            box.open()
            // Waits until the box has loaded its slot and is not unlocking, so unlockReward acts
            // on a ready box.
            awaitUntil { box.uiState.slot != null && !box.unlocking }
        }

    @Test fun closedEarlyGivesNoReward() {
        ready()
        WMRewardAd.standInWatchToEnd = false
        val before = balance()
        val box = openBox()
        box.unlockReward()
        // Steps of 100 ms move the looper clock for the box's delayed work, with a 20 s limit.
        awaitUntil(20_000, stepMs = 100) { box.message != null && !box.uiState.loading }
        assertEquals("incomplete", box.message?.status)
        assertEquals("完整观看后才能获得奖励", box.message?.message)
        // An unfinished video leaves the wallet unchanged.
        assertEquals(before, balance())
    }

    @Test fun failedLoadIsReportedAndPaysNothing() {
        ready()
        WindMillAd.standInLoadError = 600100
        val slot = rewardSlot()
        val result = scope.async { sdk.rewardFlow.handleAdResult(slot, false) {} }
        awaitUntil(20_000, stepMs = 100) { result.isCompleted }
        // The deferred has already completed, so this await does not block.
        val reward = runBlocking { result.await() }
        assertFalse(reward.success)
        assertEquals("广告加载失败（600100），请稍后再试", reward.message)
    }

    @Test fun noAdBeforeTheAgreements() {
        startAsMember()
        // Here startAsMember alone is used, without saving the agreements that ready() saves.
        val ready = scope.async { sdk.adManager.checkAdReady(rewardSlot()) }
        awaitUntil { ready.isCompleted }
        assertEquals(AdResult.AdFailure("请先阅读并同意当前隐私协议"), runBlocking { ready.await() })
    }

    @Test fun theIntervalBlocksASecondViewRightAway() {
        ready()
        val box = openBox()
        box.unlockReward()
        // Waits for a credited view, then for the box to reload its slot.
        awaitUntil(20_000, stepMs = 100) { box.message?.status == "credited" }
        awaitUntil { box.uiState.slot != null && !box.uiState.loading }
        // reward_main has a 30 s interval: the box cannot be opened again yet
        assertFalse(box.uiState.canOpen)
    }

    @Test fun queueRedactsAndCapsPayloads() {
        startAsMember()
        val queue = AdEventQueue(sdk.application, sdk.apiClient, sdk.session, scope)
        // Sets a payload limit of 1024 bytes, which the 2000-character text below exceeds.
        queue.applyConfig(JSONObject().put("execution", JSONObject().put("batch_size", 20).put("queue_capacity", 100).put("retry_seconds", 30).put("payload_bytes", 1024)))
        val raw = queue.limitPayload(JSONObject().put("access_token", "t0k").put("note", "Bearer abc.def x").put("url", "a?sign=xyz&b=1")
            .put("nested", JSONObject().put("phone", "138").toString()))
        assertEquals("***", raw.getString("access_token"))
        // Only the bearer token is masked; the text after it is kept.
        assertEquals("Bearer *** x", raw.getString("note"))
        // Only the sign parameter's value is masked; the other query parameters stay.
        assertEquals("a?sign=***&b=1", raw.getString("url"))
        assertEquals("***", raw.getJSONObject("nested").getString("phone"))
        val big = queue.limitPayload(JSONObject().put("text", "x".repeat(2000)))
        // A payload over payload_bytes is flagged as truncated.
        assertTrue(big.getBoolean("truncated"))
    }

    private fun rewardSlot(): AdSlot =
        runBlocking { sdk.adsRepository.loadConfig() }.value().filterSlotsByType(AdType.REWARD).first().copy(scene = "reward_box")
}
