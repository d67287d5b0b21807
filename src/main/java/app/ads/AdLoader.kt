/*
 * AdLoader runs every ad request through one guarded path. show rejects a missing slot or type,
 * finds an activity, then hands a per-type lambda to playAd. playAd checks the slot's type, takes
 * an exclusive display lease for full-screen types, checks readiness, opens a tracker and runs the
 * lambda, closing the lease on every exit. check and preload only query readiness, while load and
 * grant reuse show, grant with no host. showSplash turns the splash listener's callbacks into a
 * suspending result.
 */
package app.ads

import android.app.Activity
import android.content.ContextWrapper
import app.bootstrap.ActivityTracker
import reward.AdProvider
import reward.RewardGate
import android.view.ViewGroup
import app.model.AdSlot
import app.model.AdSlotType
import com.windmill.sdk.splash.WMSplashAd
import com.windmill.sdk.splash.WMSplashAdRequest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import reward.AdResult
import reward.runCatchingAd

/**
 * 广告播放入口
 * 
 * 职责：
 *   - 全屏展示槽（显示锁）
 *   - AdSlot 校验
 *   - 开屏展示
 *   - 统一的 playAd() 入口
 */
@Singleton
class AdLoader @Inject constructor(
  private val adHelper: AdHelper,
  internal val display: AdDisplayRegistry,
  private val session: AdSession,
  private val execution: AdExecution
) : AdProvider {
  // MARK: - Splash

  suspend fun showSplash(activity: Activity, slot: AdSlot, request: String, container: ViewGroup, tracker: AdEventTracker? = null): AdResult = coroutineScope {
    // The listener and the watcher job receive the same resume function, so either one can finish
    // this suspension.
    suspendCancellableCoroutine<AdResult> { cont ->
      val resume = resumeOnce(cont)
      // A reference holder lets the listener be built before the watcher job exists; the job is
      // stored in it right after.
      val timeoutJob = Ref.ObjectRef<Job?>()
      val splashAd = WMSplashAd(activity, WMSplashAdRequest(slot.placementId, request, HashMap()))
      splashAd.setSplashAdListener(SplashAdCallback(tracker, resume, timeoutJob))
      // The watcher is a child of coroutineScope, so showSplash does not return until that job
      // completes or is cancelled.
      timeoutJob.element = launch {
        watchSplash(splashAd, tracker, resume)
      }
      // 协程取消时上报并释放开屏实例
      cont.invokeOnCancellation {
        tracker?.record("cancelled")
        timeoutJob.element?.cancel()
        splashAd.destroy()
      }
      // Loading starts last, once the listener, the watcher and the cancellation handler are all
      // in place.
      splashAd.loadAdAndShow(container)
    }
  }

  // MARK: - 核心播放

  /**
   * 通用广告播放
   *
   * 流程：
   * 0. 全局守卫（显示锁）
   * 1. AdSlot 校验
   * 2. checkAdReady
   * 3. 创建 tracker（requestId / ts）
   * 4. 调用 show 执行展示
   *
   * @param slot 广告位配置
   * @param slotType 广告类型（REWARD / INTERSTITIAL / SPLASH / BANNER）
   * @param show 实际展示逻辑（由调用方提供）
   * @return AdResult（AdFailure / AdError / AdBackfill 或 show 的结果）
   */
  suspend fun playAd(
    slot: AdSlot,
    slotType: AdSlotType,
    show: suspend (userId: String?, tracker: AdEventTracker?) -> AdResult
  ): AdResult {
    // A type mismatch returns before any lease or tracker exists, so no event is recorded.
    if (slot.adType != slotType) {
      return AdResult.AdFailure("该广告暂不可用，请稍后再试")
    }

    // 激励 / 插屏 / 开屏独占全屏展示槽，需串行展示
    val lease = if (slotType in listOf(AdSlotType.REWARD, AdSlotType.INTERSTITIAL, AdSlotType.SPLASH)) {
      // A null lease means another full-screen ad holds the slot. Banner and native slots skip the
      // lease and run concurrently.
      display.openActiveLease() ?: return AdResult.AdError("已有广告正在展示，请稍后再试")
    } else null

    // The finally block closes the lease on every outcome: the return@runCatchingAd exits, the
    // show result and a thrown exception.
    try {
    return runCatchingAd("广告播放", AdResult.AdError("广告加载失败，请稍后再试")) {
      val requestTime = System.currentTimeMillis()
      // 1. checkAdReady
      val ready = adHelper.checkAdReady(slot)
      // A null result from checkAdReady means ready, and the user id then comes from adHelper. An
      // AdFailure returns at once with no tracker. Any other non-null result takes the session
      // user id and is reported below as load_failed.
      val cachedUserId = when (ready) {
        is AdResult.AdFailure -> return@runCatchingAd ready
        null -> adHelper.userId
        else -> session.currentUserId()
      }

      // 2. 创建 tracker（失败分支也能上报）
      val tracker = execution.createExecution(
        slot = slot,
        ts = requestTime,
        scene = slot.scene.ifBlank { slot.adType?.typeCode ?: "" },
        userId = cachedUserId
      )
      tracker?.record("requested")

      // 就绪检查失败：以 load_failed 事件上报并返回失败原因
      if (ready != null) {
        // The error_message is null unless the readiness result is an AdError.
        tracker?.record("load_failed", extra = JSONObject().put("error_message", (ready as? AdResult.AdError)?.message))
        return@runCatchingAd ready
      }
      // 3. 执行展示
      val showResult = runCatchingAd(
        "广告执行",
        AdResult.AdError("广告加载失败，请稍后再试")
      ) {
        // Either show's own result or the wrapper's fallback AdError becomes showResult, and the
        // tracking steps below act on it.
        show(cachedUserId, tracker)
      }
      // show_failed is skipped when the tracker's isFailed is already set.
      if (showResult is AdResult.AdError && tracker != null && !tracker.isFailed) {
        tracker.record("show_failed", extra = JSONObject().put("error_message", (showResult as? AdResult.AdError)?.message))
      }
      // Banner errors also record a house event after any show_failed.
      if (showResult is AdResult.AdError && slot.adType == AdSlotType.BANNER && tracker != null) {
        tracker.record("house")
      }
      // signin_makeup 场景：已展示则返回补发结果
      if (slot.scene == "signin_makeup" && tracker != null && tracker.isShown) {
        // This replaces showResult, even an error, whenever the tracker reports isShown for the
        // signin_makeup scene.
        return@runCatchingAd AdResult.AdBackfill(tracker.requestId)
      }
      showResult
    }
    } finally {
      lease?.close()
    }
  }
  /** The gate inline ads take their display lease from. */
  internal val rewardGate: RewardGate get() = display

  /** Opens event trackers, as playAd does. */
  internal val trackers: AdEventQueue get() = execution

  // MARK: - AdProvider

  /**
   * Plays the slot by its type. Inline types (banner, native) need an AdHost; splash needs a
   * container; full-screen types show over the host's activity, or the one in front.
   */
  override suspend fun show(slot: AdSlot?, host: ViewGroup?): AdResult {
    slot ?: return AdResult.AdFailure("该广告暂不可用，请稍后再试")
    val type = slot.adType ?: return AdResult.AdFailure("该广告暂不可用，请稍后再试")
    // These early returns happen before playAd, so they take no lease and record nothing.
    val activity = activityOf(host) ?: return AdResult.AdError("广告暂不可用，请稍后再试")
    return playAd(slot, type) { userId, tracker ->
      val uid = userId.orEmpty()
      when (type) {
        AdSlotType.REWARD -> rewardLoad(activity, slot, uid, tracker)
        AdSlotType.INTERSTITIAL -> loadInterstitial(activity, slot, uid, tracker)
        // Splash, banner and native need a host. Through grant, which passes null, they return
        // AdError inside playAd after the requested event.
        AdSlotType.SPLASH -> host?.let { showSplash(activity, slot, uid, it, tracker) } ?: AdResult.AdError("广告暂不可用，请稍后再试")
        AdSlotType.BANNER -> host?.let { loadBanner(activity, it, tracker, slot, uid) } ?: AdResult.AdError("广告暂不可用，请稍后再试")
        AdSlotType.NATIVE -> host?.let { loadCoroutine(activity, slot, uid, it, this, tracker) } ?: AdResult.AdError("广告暂不可用，请稍后再试")
      }
    }
  }

  override suspend fun check(slot: AdSlot?): AdResult {
    slot ?: return AdResult.AdFailure("该广告暂不可用，请稍后再试")
    // A null readiness result maps to AdGranting, and any other result is returned as is.
    return adHelper.checkAdReady(slot) ?: AdResult.AdGranting
  }

  override suspend fun load(slot: AdSlot?, host: ViewGroup?): AdResult = show(slot, host)

  override suspend fun grant(slot: AdSlot?): AdResult = show(slot, null)

  override suspend fun preload(slot: AdSlot?, host: ViewGroup?): AdResult = check(slot)

  /**
   * Walks the baseContext chain of the host's context to find an Activity. With no host, or no
   * Activity in the chain, it falls back to ActivityTracker.current.
   */
  private fun activityOf(host: ViewGroup?): Activity? {
    var context = host?.context
    while (context is ContextWrapper) {
      if (context is Activity) return context
      context = context.baseContext
    }
    return ActivityTracker.current
  }
}
