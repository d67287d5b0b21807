package reward

import app.model.RewardItem

/** 激励视频发奖结果：token 为查询发奖状态用的凭证。 */
data class RewardResult(
    val success: Boolean,
    val message: String?,
    val token: String? = null,
    val reward: RewardItem? = null,
    val coins: Int? = null,
) {
    /** The video was watched and the reward is credited or being checked. */
    val pending: Boolean get() = success
    val reason: String? get() = message
    /** The ledger id to check the reward again later. */
    val hint: String? get() = token
}
