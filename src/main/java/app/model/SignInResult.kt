/*
 * Parses a daily sign-in response, where the held flag decides the fallback for the credited
 * amount, and exposes is-prefixed views of three flags.
 */
package app.model

import app.model.JsonHelper.optBooleanOrDefault
import app.model.JsonHelper.optIntOrDefault
import org.json.JSONObject

/** 签到结果. */
data class SignInResult(
    val already: Boolean,
    val continuousDays: Int,
    val rewardCoin: Int,
    val balanceAfter: Int,
    val tomorrowReward: Int,
    /** 本次奖励是否被拦截. */
    val held: Boolean,
    /** 本次实际发放的签到奖励；未下发时 held 为 0，否则回退 reward_coin. */
    val creditedCoin: Int,
    /** 额外奖励（未传 → 0）. */
    val bonusRewardCoin: Int,
    /** 额外奖励是否被拦截（未传 → false）. */
    val bonusHeld: Boolean
) {
    companion object {
        fun parse(d: JSONObject?): SignInResult {
            // Read once, so the same value fills held and drives the creditedCoin fallback below.
            val held = d.optBooleanOrDefault("held", false)
            // With no credited_coin key, reward_coin 10 and held false give creditedCoin 10, and
            // held true gives 0 whatever reward_coin is; a credited_coin that is sent takes
            // precedence either way.
            return SignInResult(
                already = d.optBooleanOrDefault("already", false),
                continuousDays = d.optIntOrDefault("continuous_days", 0),
                rewardCoin = d.optIntOrDefault("reward_coin", 0),
                balanceAfter = d.optIntOrDefault("balance_after", 0),
                tomorrowReward = d.optIntOrDefault("tomorrow_reward", 0),
                held = held,
                // 未下发 credited_coin 时：held → 0，否则 = reward_coin.
                creditedCoin = d.optIntOrDefault("credited_coin", if (held) 0 else d.optIntOrDefault("reward_coin", 0)),
                bonusRewardCoin = d.optIntOrDefault("bonus_reward_coin", 0),
                bonusHeld = d.optBooleanOrDefault("bonus_held", false)
            )
        }
    }

    /**
     * Mirrors already under an is-prefixed name; isHeld and isBonusHeld do the same for their
     * flags.
     */
    val isAlready: Boolean get() = already
    val isHeld: Boolean get() = held
    val isBonusHeld: Boolean get() = bonusHeld
}
