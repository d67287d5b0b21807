package app.launch

import android.view.ViewGroup
import app.auth.AdsRepository
import app.auth.ConfigRepository
import app.auth.DefaultAuthService
import app.bootstrap.SdkHost
import app.invite2.AdSession
import app.invite2.SessionState
import app.model.AdConfig
import app.model.AdSlot
import app.model.AdType
import app.model.ClientFeatures
import app.model.FeatureFlags
import app.model.OnboardingConfig
import app.model.WechatClientConfig
import app.update.UpdateManager
import app.wechat.WechatAuth
import reward.RewardFlow

// The names the launch flow reaches the container's services and the models by, each the one
// declared in app.bootstrap / app.model under its canonical name.
internal val SdkHost.prefsCache: AdSession get() = session
internal val SdkHost.syncService: ConfigRepository get() = configRepository
internal val SdkHost.locationService: UpdateManager get() = updateManager
internal val SdkHost.log: WechatAuth get() = wechatAuth
internal val SdkHost.featureStore: SessionState get() = sessionState
internal val SdkHost.pageLoader: RewardFlow get() = rewardFlow

internal fun SessionState.flags(): FeatureFlags = featureSet
internal fun ConfigRepository.cachedConfig() = loadCachedConfig()
internal suspend fun AdsRepository.fetchAdConfig() = loadConfig()
internal suspend fun DefaultAuthService.fetchMe() = me()
internal suspend fun RewardFlow.show(slot: AdSlot, group: ViewGroup) = showRewardedAd(slot, group)
internal fun UpdateManager.promptUpdate(version: app.model.AppVersion, force: Boolean) = showPrompt(version, force)

internal fun AdConfig.Companion.empty(): AdConfig = AdConfig.EMPTY
internal fun AdConfig.isEmpty(): Boolean = slots.isEmpty()
internal fun AdConfig.slots(type: AdType): List<AdSlot> = filterSlotsByType(type)
internal fun ClientFeatures.Companion.empty(): ClientFeatures = ClientFeatures.DISABLED
internal fun WechatClientConfig.Companion.empty(): WechatClientConfig = WechatClientConfig.DEFAULT
internal val OnboardingConfig.Companion.parser: OnboardingConfig.Companion get() = this
