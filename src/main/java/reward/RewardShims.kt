package reward

import app.model.RewardItem

// The names the reward flow calls, each delegating to the one real declaration.

internal val AdResult.AdError.reason: String get() = message
internal val AdResult.AdFailure.reason: String get() = message
internal val RewardItem.coins: Int get() = walletAmount
internal val RewardItem.label: String get() = eventId
