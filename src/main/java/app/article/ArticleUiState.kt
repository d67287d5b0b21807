package app.article

import app.api.ApiException
import app.auth.ReadingRepository
import app.model.AdConfig
import app.model.AdEligibility
import app.model.AdSlot
import app.model.AdState
import app.model.AdStrategy
import app.model.ReadReward
import app.model.ReadingDetail
import app.model.ReadingEntry
import app.invite2.AdSession
import app.quavifen.RewardNotifier

/**
 * State of one article page. readReward is the server's read reward of the loaded article;
 * rewarding is true while its claim runs, subscribing while a like or unlike runs.
 */
internal data class ArticleUiState(
    val loading: Boolean = true,
    val loadError: String? = null,
    val notFound: Boolean = false,
    val reading: ReadingDetail? = null,
    val readReward: ReadReward = ReadReward.EMPTY,
    val rewarding: Boolean = false,
    val subscribing: Boolean = false,
    val nextEntry: ReadingEntry? = null,
    val related: List<ReadingEntry> = emptyList(),
    val showRelated: Boolean = false,
    val adState: AdState = AdState.AdIdle,
    val message: String? = null,
) {
    // The names the screen reads these by.
    val content: ReadingDetail? get() = reading
    val error: String? get() = loadError
    val rewardVerifying: Boolean get() = rewarding
    val likePending: Boolean get() = subscribing
}

// The names the article view model reads these by.
internal val ReadReward.isClaimable: Boolean get() = isClaimable()
internal val AdConfig.isAdsDisabled: Boolean get() = adsDisabled
internal val Throwable.code: Int? get() = (this as? ApiException)?.code

internal fun AdEligibility.selectEligibleSlot(slots: List<AdSlot>, session: AdSession, strategy: AdStrategy, isNewUser: Boolean): AdSlot? =
    firstEligibleSlot(slots, session, strategy, isNewUser)

/** Shows the reward notice for [creditedHint] coins; true when it was shown. */
internal fun RewardNotifier.publish(trigger: String, creditedHint: Int): Boolean = showReward(trigger, creditedHint)

// The names the article screen reads the reward and the entry by. The read token stands for the
// reading session the countdown belongs to.
internal val ReadReward.entryId: String? get() = readToken
internal val ReadReward.enabled: Boolean get() = isEnabled()
internal val ReadReward.eligible: Boolean get() = isClaimable()
internal val ReadReward.completedToday: Boolean get() = isClaimed()
internal val ReadReward.remainingSeconds: Int get() = remainSec
internal val ReadReward.requiredSeconds: Int get() = minStaySec
internal val ReadingDetail.content: String get() = body
internal val ReadingEntry.category: String? get() = categoryName
internal val ReadingEntry.publishedAt: String? get() = updatedAt
internal val ReadingEntry.cover: String? get() = coverUrl

/** Related articles of one category: [size] entries of the first page. */
internal suspend fun ReadingRepository.listReadings(size: Int, categoryId: String?, sort: String) =
    listReadings(pageSize = size, categoryId = categoryId, sort = sort)
