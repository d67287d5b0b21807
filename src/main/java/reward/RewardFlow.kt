/*
 * Wraps an AdProvider so callers get each ad action's outcome as an AdState, a Boolean or a
 * RewardResult. handleAdResult asks the provider to grant the slot's reward. A retryable grant
 * hands its token to the caller and then polls the optional loader until the reward is no longer
 * "pending". When that settled reward has coins, the optional notifier can announce it. The class
 * keeps no state between calls.
 */
package reward

import android.view.ViewGroup
import app.bootstrap.Result
import app.config.AppConfig
import app.model.AdSlot
import app.model.AdState
import app.model.toAdState
import app.model.RewardItem
import app.quavifen.RewardNotifier
import kotlinx.coroutines.delay

class RewardFlow(
    private val adProvider: AdProvider,
    private val loader: (suspend (String) -> Result<RewardItem>)?,
    private val notifier: RewardNotifier?
) {
    /**
     * Only AdGranting maps to the slot's own state; an AdFailure yields AdIdle and every other
     * result yields AdFailed.
     */
    suspend fun showRewardedAd(slot: AdSlot?, activity: ViewGroup?): AdState {
        val result = adProvider.show(slot, activity)
        return when (result) {
            AdResult.AdGranting -> slot.toAdState()
            is AdResult.AdFailure -> AdState.AdIdle
            else -> AdState.AdFailed
        }
    }

    /**
     * Like loadInterstitial and preloadAd, this is true only when the provider answers AdGranting;
     * every other result, including errors, reads as false.
     */
    suspend fun checkAvailability(slot: AdSlot?): Boolean {
        return adProvider.check(slot) == AdResult.AdGranting
    }

    suspend fun loadInterstitial(slot: AdSlot?, activity: ViewGroup?): Boolean {
        return adProvider.load(slot, activity) == AdResult.AdGranting
    }

    suspend fun handleAdResult(slot: AdSlot?, notifyUser: Boolean, onMessage: (String) -> Unit): RewardResult {
        // This when is an expression with no else branch, so it must stay exhaustive: any new
        // AdResult subtype needs its own branch here.
        return when (val result = adProvider.grant(slot)) {
            is AdResult.AdRetryable -> {
                // The token reaches onMessage before polling starts, so the caller sees it even if
                // polling never settles.
                result.token?.let { onMessage(it) }
                pollClaim(result.token, notifyUser)
            }
            AdResult.AdGranting -> RewardResult(success = true, message = "奖励发放中，稍后到账")
            AdResult.AdIncomplete -> RewardResult(success = false, message = "完整观看后才能获得奖励")
            is AdResult.AdError -> RewardResult(success = false, message = result.reason)
            is AdResult.AdFailure -> RewardResult(success = false, message = result.reason)
            is AdResult.AdBackfill -> RewardResult(success = false, message = "本次为补签广告展示")
        }
    }

    suspend fun preloadAd(slot: AdSlot?, activity: ViewGroup?): Boolean {
        return adProvider.preload(slot, activity) == AdResult.AdGranting
    }

    // Polls the claim until its status leaves "pending"; otherwise reports the reward as still being issued.
    private suspend fun pollClaim(token: String?, notifyUser: Boolean): RewardResult {
        // Copied to a local val so that, after the null check, the function type can be invoked
        // directly.
        val load = loader
        // With no usable token or no loader, polling is skipped and the pending success is
        // returned, still carrying the token.
        if (token.isNullOrBlank() || load == null) return RewardResult(success = true, message = "奖励发放中，稍后到账", token = token)
        // Makes at most 6 loads, waiting 500 ms between them but not after the last, so about 2.5
        // s in all. A failed load also uses up an attempt.
        repeat(MAX_ATTEMPTS) { index ->
            val result = load(token)
            if (result is Result.Success) {
                val reward = result.value
                if (reward.status != "pending") {
                    // repeat is inline, so this return leaves pollClaim itself rather than only
                    // the current iteration.
                    return toResult(reward, notifyUser)
                }
            }
            if (index < MAX_ATTEMPTS - 1) delay(500)
        }
        return RewardResult(success = true, message = "奖励发放中，稍后到账", token = token)
    }

    private fun toResult(reward: RewardItem, notifyUser: Boolean): RewardResult {
        return when {
            // Zero or negative coins still count as success, but the result carries the no-reward
            // message, no coins and no notification.
            reward.coins <= 0 -> RewardResult(success = true, message = NO_REWARD_MESSAGE, token = reward.label, reward = reward)
            else -> {
                if (notifyUser) {
                    // When notifier is null, the coins are still returned without any
                    // announcement.
                    notifier?.notify("激励视频奖励", reward.coins)
                }
                RewardResult(success = true, message = null, coins = reward.coins, token = reward.label, reward = reward)
            }
        }
    }

    /** Shows the slot's ad in [host] (the launch splash); same result as showRewardedAd. */
    suspend fun show(slot: AdSlot?, host: ViewGroup?): AdState = showRewardedAd(slot, host)

    /** The reward box's unlock: plays the reward video and checks its reward (handleAdResult). */
    suspend fun show(slot: AdSlot?, notifyUser: Boolean, onLedger: (String) -> Unit): RewardResult =
        handleAdResult(slot, notifyUser, onLedger)

    companion object {
        private const val MAX_ATTEMPTS = 6
        // Built once, when the companion object is first initialized, from the brand name
        // AppConfig returns at that moment.
        private val NO_REWARD_MESSAGE = "本次奖励已核验，暂无可入账" + AppConfig.getBrandName()
    }
}
