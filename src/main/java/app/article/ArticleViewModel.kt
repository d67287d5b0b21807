/*
 * Holds the state of one article screen and changes it in response to screen actions, using
 * services reached through the SdkHost container. Loading starts on construction. One parent
 * coroutine fetches the article, and child coroutines fetch a native ad, related entries and the
 * next entry. Each result is written by copying a new value into uiState, so results can arrive in
 * any order. Ad display, reward claiming, liking and the finishing interstitial each run in their
 * own coroutine and clear their own busy flag when done.
 */
package app.article

import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.AdConfig
import app.model.AdEligibility
import app.model.AdSlot
import app.model.AdSlotType
import app.model.AdState
import app.model.ReadingEntry
import app.model.toAdState
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class ArticleViewModel(
    private val container: SdkHost,
    private val articleId: String,
) : ViewModel() {
    var uiState by mutableStateOf(ArticleUiState())
        private set
    /**
     * Parent job of a whole load; cancelling it in load() also cancels its child ad, related and
     * next coroutines, so a stale load cannot overwrite a newer one.
     */
    private var relatedJob: Job? = null
    /**
     * Set only while finishThen runs, so repeated calls are ignored until the first one ends.
     */
    private var rewardInProgress = false

    init {
        load()
    }

    fun load() {
        relatedJob?.cancel()
        // The spinner shows only when no article is loaded yet; a reload keeps the current content
        // visible while it refreshes.
        val firstLoad = uiState.reading == null
        uiState = uiState.copy(
            loading = firstLoad,
            loadError = null,
            notFound = false,
        )
        relatedJob = viewModelScope.launch {
            // Starts the article fetch at once, so it runs alongside the ad coroutine below.
            val readingDeferred = async { container.offerService.fetchReading(articleId) }
            // 原生广告独立调度，不阻塞正文加载。
            launch {
                val config = (container.rewardStatusService.loadConfig() as? Result.Success)?.value
                    ?: AdConfig.EMPTY
                val adSlot = loadAd(config, AdSlotType.NATIVE)
                // Written even if the article fetch fails; a null slot still becomes an ad state.
                uiState = uiState.copy(adState = adSlot.toAdState())
            }
            when (val result = readingDeferred.await()) {
                is Result.Success -> {
                    val reading = result.value
                    val entry = reading.entry
                    uiState = uiState.copy(
                        loading = false,
                        reading = reading,
                        readReward = reading.readReward,
                        showRelated = firstLoad && entry.categoryId != null,
                    )
                    launch {
                        val related = loadRelated(entry)
                        // The flag is cleared even when the list is empty, for example when the
                        // setting is off or the request fails.
                        uiState = uiState.copy(related = related, showRelated = false)
                    }
                    launch {
                        val nextResult = container.offerService.fetchNextReading(articleId)
                        // A failed fetch sets nextEntry to null.
                        uiState = uiState.copy(nextEntry = (nextResult as? Result.Success)?.value)
                    }
                }
                is Result.Failure -> {
                    val error = result.error
                    uiState = uiState.copy(
                        loading = false,
                        loadError = ErrorMapper.toMessage(error),
                        notFound = error.code == 30000,
                    )
                }
            }
        }
    }

    private suspend fun loadRelated(entry: ReadingEntry): List<ReadingEntry> {
        val settings = container.cacheFetcher.settings.section("article")
        if (!settings.readBoolean("show_related")) return emptyList()
        val count     = settings.readInt("related_count")
        val catId     = entry.categoryId ?: return emptyList()
        // One extra item is requested. With related_count 3, four are fetched, the current article
        // is filtered out, and at most three are kept.
        val result = container.offerService.listReadings(
            size = count + 1, categoryId = catId, sort = "default"
        )
        return (result as? Result.Success)?.value?.items
            ?.filter { it.id != entry.id }
            // 多取一条以便排除当前文章后仍有 count 条
            ?.take(count)
            ?: emptyList()
    }

    private suspend fun loadAd(config: AdConfig, slotType: AdSlotType): AdSlot? {
        // Returns early when ads are off or no slot matches the type, so the account sync below is
        // skipped.
        if (config.isAdsDisabled || config.filterSlotsByType(slotType).isEmpty()) return null
        // A failed account sync means no ad.
        val me = (container.sessionRecovery.syncAccount() as? Result.Success)?.value ?: return null
        return AdEligibility.selectEligibleSlot(
            config.filterSlotsByType(slotType),
            container.prefsCache,
            config.strategy,
            me.isCreatedWithinDays(config.strategy.newUserDays),
        )
    }

    fun showAd(host: ViewGroup) {
        // Runs only for a loaded ad that has a slot.
        val current = uiState.adState as? app.model.AdState.AdLoaded ?: return
        val slot = current.slot ?: return
        viewModelScope.launch {
            val handled = container.pageLoader.loadInterstitial(
                slot.copy(scene = "article_detail"), host,
            )
            // When the loader reports it did not handle the slot, the ad state falls back to idle.
            if (!handled) {
                uiState = uiState.copy(adState = app.model.AdState.AdIdle)
            }
        }
    }

    fun claimReward() {
        val reward = uiState.readReward
        val rewardToken = reward.readToken
        // Needs a claimable reward, a non-blank token and no claim already running.
        if (!reward.isClaimable || rewardToken.isNullOrBlank() || uiState.rewarding) return
        uiState = uiState.copy(rewarding = true)
        viewModelScope.launch {
            val token = container.offerService.claimRead(articleId, rewardToken)
            when (token) {
                is Result.Success -> {
                    // Because of the && short-circuit, the notifier is called only when the server
                    // reports the reward as granted.
                    val rewardCredited = token.value.granted &&
                        container.rewardNotifier.publish(
                        trigger = "阅读奖励", creditedHint = token.value.amount,
                    )
                    // A held reward wins. If the notifier published, no message is set. A grant
                    // that was not published shows the issued text. Anything else shows the
                    // pending text.
                    val msg = when {
                        token.value.held -> "阅读完成，奖励待风控复核，请通过客服反馈咨询"
                        rewardCredited -> null
                        token.value.granted -> "阅读奖励已发放"
                        else -> "奖励发放中，稍后到账"
                    }
                    uiState = uiState.copy(
                        rewarding = false,
                        message = msg,
                        readReward = reward.copy(claimed = true),
                    )
                }
                is Result.Failure -> uiState = uiState.copy(
                    rewarding = false,
                    message = ErrorMapper.toMessage(token.error),
                )
            }
        }
    }

    fun toggleSubscription() {
        val reading = uiState.reading ?: return
        if (uiState.subscribing) return
        // The action is chosen from the liked flag at the time of the call.
        val actionLiked = !reading.liked
        uiState = uiState.copy(subscribing = true)
        viewModelScope.launch {
            val result = if (actionLiked) {
                container.offerService.likeReading(articleId)
            } else {
                container.offerService.unlikeReading(articleId)
            }
            when (result) {
                is Result.Success -> {
                    val likeResult = result.value
                    // Built from the reading captured at the start, with the server's liked flag
                    // and count applied.
                    uiState = uiState.copy(
                        subscribing = false,
                        reading = reading.copy(
                            liked = likeResult.liked,
                            entry = reading.entry.copy(likeCount = likeResult.likeCount),
                        ),
                    )
                }
                is Result.Failure -> {
                    uiState = uiState.copy(
                        subscribing = false,
                        message = ErrorMapper.toMessage(result.error),
                    )
                }
            }
        }
    }

    /**
     * 阅读收尾：拉广告配置并尝试展示 article_open 插屏广告，结束后执行 [onDone]。
     * 完成前的重复调用会被忽略。
     */
    fun finishThen(onDone: () -> Unit) {
        if (rewardInProgress) return
        rewardInProgress = true
        viewModelScope.launch {
            try {
                val cfg = (container.rewardStatusService.loadConfig() as? Result.Success)?.value
                    ?: AdConfig.EMPTY
                val adSlot = loadAd(cfg, AdSlotType.INTERSTITIAL)?.copy(scene = "article_open")
                if (adSlot != null) {
                    // No host view is passed and the loader's result is ignored; onDone runs
                    // whether or not an ad was shown.
                    container.pageLoader.loadInterstitial(adSlot, null)
                }
                onDone()
            } finally {
                // The flag is reset even if the coroutine fails or is cancelled, though onDone is
                // then not called.
                rewardInProgress = false
            }
        }
    }

    /** 清除一次性提示 message。 */
    fun clearMessage() {
        uiState = uiState.copy(message = null)
    }


    /** The name the nav layer calls [claimReward] by. */
    fun claimReadReward() = claimReward()
}
