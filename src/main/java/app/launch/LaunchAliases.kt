/*
 * Gives the launch flow and splash screen their call names for members of session state, the
 * config and ads repositories, the auth service, the reward flow, ad and onboarding models and
 * brand-style page config. Each name forwards to one canonical member. Two composables at the end
 * adapt parameter names: one for the onboarding screen and one for the splash screen. On the
 * onboarding screen, locked is the inverse of pending.
 */
package app.launch

import android.view.ViewGroup
import app.auth.AdsRepository
import app.auth.ConfigRepository
import app.auth.DefaultAuthService
import app.invite2.SessionState
import app.model.AdConfig
import app.model.AdSlot
import app.model.AdType
import app.model.ClientFeatures
import app.model.FeatureFlags
import app.model.OnboardingConfig
import app.model.WechatClientConfig
import reward.RewardFlow

// The names the launch flow calls the services' and models' members by, each the one declared in
// app.auth / app.model / reward under its canonical name.

internal fun SessionState.flags(): FeatureFlags = featureSet
/**
 * Reads the cached config without a network call.
 */
internal fun ConfigRepository.cachedConfig() = loadCachedConfig()
internal suspend fun AdsRepository.fetchAdConfig() = loadConfig()
internal suspend fun DefaultAuthService.fetchMe() = me()
/**
 * Shows the rewarded ad for the slot inside the given container.
 */
internal suspend fun RewardFlow.show(slot: AdSlot, group: ViewGroup) = showRewardedAd(slot, group)

/**
 * The empty forms return the companions' shared constants, so they do not allocate.
 */
internal fun AdConfig.Companion.empty(): AdConfig = AdConfig.EMPTY
/**
 * An ad config counts as empty only when it has no slots at all, of any type.
 */
internal fun AdConfig.isEmpty(): Boolean = slots.isEmpty()
/**
 * Keeps only the slots of the given ad type.
 */
internal fun AdConfig.slots(type: AdType): List<AdSlot> = filterSlotsByType(type)
internal fun ClientFeatures.Companion.empty(): ClientFeatures = ClientFeatures.DISABLED
internal fun WechatClientConfig.Companion.empty(): WechatClientConfig = WechatClientConfig.DEFAULT
/**
 * parser is the companion itself, so parser calls run the companion's own functions.
 */
internal val OnboardingConfig.Companion.parser: OnboardingConfig.Companion get() = this

// The splash screen's names for the page config reads and the ad slot helpers.
internal fun app.model.BrandStyle.page(key: String): app.model.JsonWrapper? = getPageModel(key)
/**
 * Returns null from findBlock when the page or block is not found, and callers must handle it.
 */
internal fun app.model.BrandStyle.block(page: String, block: String): app.model.JsonWrapper? = findBlock(page, block)
internal fun app.model.JsonWrapper.getBoolean(key: String): Boolean = readBoolean(key)
internal fun app.model.JsonWrapper.string(key: String): String = readString(key)
/**
 * Refresh interval for the given slot, in milliseconds.
 */
internal fun app.model.AdEligibility.splashRefreshIntervalMillis(slot: AdSlot): Long = getRefreshIntervalMillis(slot)
/**
 * A slot's id is its code.
 */
internal val AdSlot.id: String get() = code

/** The splash screen's call form of [showOnboarding]; a pending onboarding is not locked. */
@androidx.compose.runtime.Composable
internal fun OnboardingScreen(
    completed: OnboardingConfig,
    pages: List<app.model.OnboardingPage>,
    pending: Boolean,
    shop: Boolean,
    onFinish: () -> Unit,
) = showOnboarding(content = completed, pages = pages, showShopNote = shop, locked = !pending, onFinish = onFinish)

/** The splash route's call form of [SplashScreen]. */
@androidx.compose.runtime.Composable
internal fun SplashScreenContent(
    uiState: StartupState,
    onAgreeAgreements: () -> Unit,
    onShowSplashScreen: suspend (android.widget.FrameLayout) -> Unit,
    onFinishSplashScreen: () -> Unit,
    onNavigateToMain: () -> Unit,
    onStartLoading: () -> Unit,
    onConsumePreloadMsg: () -> Unit,
    onCloseApp: () -> Unit,
    onOnboardingFinish: () -> Unit,
) = SplashScreen(
    state = uiState,
    onAgree = onAgreeAgreements,
    onShowSplash = onShowSplashScreen,
    onSplashShown = onFinishSplashScreen,
    onReady = onNavigateToMain,
    onRetry = onStartLoading,
    onConsumeMessage = onConsumePreloadMsg,
    onBack = onCloseApp,
    onFinish = onOnboardingFinish,
)
