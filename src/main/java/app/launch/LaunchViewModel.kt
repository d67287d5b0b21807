package app.launch

import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiException
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.AdConfig
import app.model.AdEligibility
import app.model.AdSlot
import app.model.AdSlotType
import app.model.AppMe
import app.model.AppVersion
import app.model.ClientConfig
import app.model.ClientFeatures
import app.model.OnboardingConfig
import app.model.PlatformInfo
import app.model.WechatClientConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LaunchViewModel(
  private val container: SdkHost,
) : ViewModel() {

  var uiState by mutableStateOf(StartupState())
    private set

  private var user: AppMe? = null

  /* Optional update prompt held back until the pending agreements are accepted */
  private var pendingNavigation: Pair<AppVersion, Boolean>? = null

  init {
    startLoading()
  }

  /* ── Data sync ── */

  /**
   * Called once the pending agreements are accepted.
   * When every pending agreement has a loaded document, stores the agreed versions,
   * shows a held-back update prompt and resolves the entry.
   */
  fun syncProducts() {
    // Also makes repeat calls no-ops, because the pending list is emptied below.
    if (uiState.loading || uiState.pendingAgreements.isEmpty()) return

    // Nothing is saved unless every pending agreement matches a document on code, version and
    // consentKey, with a non-blank body.
    val agreementsReady = uiState.pendingAgreements.all { consent ->
      uiState.documents.any {
        consent.code == it.code &&
          consent.version == it.version &&
          consent.consentKey == it.consentKey &&
          !it.body.isBlank()
      }
    }
    if (!agreementsReady) return

    val pending = uiState.pendingAgreements
    // Stores the consent key that ClientConfig.filterUnagreed compares on the next start. With
    // duplicate codes the last one wins, because associate keeps the last pair for a key.
    val agreedMap = pending.associate { it.code to it.consentKey }
    container.prefsCache.saveAgreedVersions(agreedMap)

    uiState = uiState.copy(
      pendingAgreements = emptyList(),
    )

    val pendingEntry = pendingNavigation
    if (pendingEntry != null) {
      // Cleared before prompting so the held-back prompt is shown at most once.
      pendingNavigation = null
      container.locationService.promptUpdate(pendingEntry.first, pendingEntry.second)
    }

    // A required update keeps entry blocked even after agreements are accepted.
    if (uiState.onboarding == null && uiState.required == null) {
      viewModelScope.launch { resolveEntry() }
    }
  }

  /* ── Startup init ── */

  /** Called on init and when the user taps retry. */
  fun startLoading() {
    // Resets the flags a failed attempt may have set, so a retry starts clean.
    uiState = uiState.copy(loading = true, restrictedAccess = false, showSplashAd = false, error = null)

    viewModelScope.launch {
      val documentsDeferred = async { container.syncService.fetchLegalItems() }
      val configDeferred = async { container.syncService.refreshResult() }
      val promptDeferred = async { container.syncService.fetchVersionCheck() }

      // The three fetches run concurrently, and all of them finish before any result is used.
      val documentsResult = documentsDeferred.await()
      val configResult = configDeferred.await()
      val promptResult = promptDeferred.await()

      /* Documents are best-effort */
      val docs = (documentsResult as? Result.Success)?.value ?: emptyList()

      /* Fall back to the cached config when fetching it failed */
      val cached = if (configResult is Result.Failure) container.syncService.cachedConfig() else null

      val remoteCfg = (configResult as? Result.Success)?.value
      val clientConfig = remoteCfg ?: cached ?: ClientConfig(
        null,
        emptyList(),
        ClientFeatures.empty(),
        WechatClientConfig.empty(),
        PlatformInfo.getDefault(),
      )

      container.log.configure(clientConfig.wechat)

      /* Agreements whose current versions were not agreed to yet */
      val pendingAgreements = clientConfig.filterUnagreed(container.prefsCache.agreedVersions())

      val versionCheckResult = if (promptResult is Result.Success) promptResult.value else null
      val updateRequired = versionCheckResult?.takeIf { it.hasUpdate && it.forceUpdate }?.latest
      val optionalUpdate = versionCheckResult?.takeIf {
        it.hasUpdate && !it.forceUpdate
      }?.latest

      // Hold the optional prompt only while agreements are pending; otherwise it is shown right
      // away below, and holding it too would show it twice.
      pendingNavigation = if (pendingAgreements.isEmpty() || optionalUpdate == null) null else optionalUpdate to false

      /* Prompt for updates right away unless agreements are still pending */
      if (updateRequired != null || pendingAgreements.isEmpty()) {
        // A required update wins over an optional one and is prompted even while agreements are
        // still pending.
        if (updateRequired != null) {
          container.locationService.promptUpdate(updateRequired, true)
        } else if (optionalUpdate != null) {
          container.locationService.promptUpdate(optionalUpdate, false)
        }
      }

      // The ad config and splash slot are reset here and only filled in by resolveEntry.
      uiState = uiState.copy(
        loading = false,
        required = updateRequired,
        pendingAgreements = pendingAgreements,
        documents = docs,
        features = clientConfig.features,
        platform = clientConfig.platform,
        adConfig = AdConfig.empty(),
        splashSlot = null,
        notice = if (promptResult is Result.Failure) ErrorMapper.toMessage(promptResult.error) else null,
      )

      /* A failed config fetch only counts when no cached config was available */
      val startupError = ((documentsResult as? Result.Failure)?.error)
        ?: ((promptResult as? Result.Failure)?.error)
        ?: (if (cached == null) (configResult as? Result.Failure)?.error else null)

      // Precedence is documents, then version check, then config, so only the first failure is
      // shown. Any of them stops startup before the consent check.
      if (startupError != null) {
        uiState = uiState.copy(error = ErrorMapper.toMessage(startupError))
        return@launch
      }

      /* A privacy policy is required and every agreement needs a loaded document of its version */
      val requiresConsent = clientConfig.agreements.any { it.code == "privacy_policy" }
      // No privacy_policy agreement, or any agreement with a blank version or without a matching
      // non-blank document, fails startup. Unlike syncProducts, consentKey is not compared here.
      val isAvailable = requiresConsent && clientConfig.agreements.all { consent ->
        !consent.version.isBlank() && docs.any {
          consent.code == it.code &&
            consent.version == it.version &&
            !it.body.isBlank()
        }
      }
      if (!isAvailable) {
        uiState = uiState.copy(error = "生效协议暂不可用，请重试")
        return@launch
      }

      // Otherwise entry waits: syncProducts resolves it once agreements are accepted, and a
      // required update blocks it.
      if (pendingAgreements.isEmpty() && updateRequired == null) {
        resolveEntry()
      }
    }
  }

  /** Clears the notice message. */
  fun clearLoading() {
    uiState = uiState.copy(
      notice = null,
    )
  }

  /* ── Entry resolution ── */

  /**
   * Makes sure a session exists, loads the ad config, resolves the onboarding graph
   * while the guidance is pending and otherwise resolves the splash ad.
   */
  private suspend fun resolveEntry() {
    uiState = uiState.copy(loading = true, error = null)

    val error = fetchLaunchResult()
    if (error != null) {
      uiState = uiState.copy(
        loading = false,
        error = ErrorMapper.toMessage(error),
        restrictedAccess = ErrorMapper.isBanned(error),
      )
      // restrictedAccess is set only when the error is classified as a ban.
      return
    }

    /* Ad config falls back to an empty one when it cannot be loaded. */
    val adConfig = container.adsRepository.fetchAdConfig()
      .let { (it as? Result.Success)?.value ?: AdConfig.empty() }

    /* The splash ad is only resolved once the guidance is completed. */
    val guidanceCompleted = container.prefsCache.isGuidanceCompleted()
    val showGuidance = !guidanceCompleted

    /* Fetch onboarding config only when the guidance is still pending. */
    val onboardingConfig = if (guidanceCompleted) {
      null
    } else {
      withContext(Dispatchers.IO) {
        container.loadOnboardingConfig()
      }
    }

    /* Capabilities the onboarding graph is filtered by. */
    val featureFlags = container.featureStore.flags()
    // True whenever the user has any entitlements object, even an empty one. user is only set by a
    // successful fetchMe.
    val entitlements = user?.entitlements != null
    val hasRewardAd = !adConfig.isEmpty()
      && adConfig.slots(AdSlotType.REWARD).any { adConfig.findMatchingSlot(it) != null }
    val hasAvatar = user?.avatarUrl != null
    val capabilities = OnboardingConfig.parser.capabilitiesOf(
      featureFlags,
      entitlements,
      hasRewardAd,
      hasAvatar,
    )

    // The splash ad is never resolved while the guidance is still showing.
    val splashSlot = if (showGuidance) null else resolveSplash(adConfig)

    // showSplashAd is true even when splashSlot is null. showLaunchAd then returns without showing
    // anything.
    uiState = uiState.copy(
      loading = false,
      adConfig = adConfig,
      splashSlot = splashSlot,
      showSplashAd = true,
      onboarding = onboardingConfig,
      onboardingRouteHelpers = onboardingConfig?.pagesFor(capabilities) ?: emptyList(),
      showOnboarding = showGuidance,
      onboardingSaving = false,
      onboardingShop = "shop" in capabilities,
    )
  }

  /** Stores that the guidance was completed; does nothing while a save is running. */
  fun markGuidanceSeen() {
    if (!uiState.showOnboarding || uiState.onboardingSaving) return
    // Set before launching so that a second tap during the save is ignored.
    uiState = uiState.copy(onboardingSaving = true)
    viewModelScope.launch {
      val saved = withContext(Dispatchers.IO) {
        container.prefsCache.markGuidanceCompleted()
      }
      if (saved) {
        uiState = uiState.copy(
          splashSlot = null,
          showOnboarding = false,
          onboardingSaving = false,
        )
      } else {
        // The guidance stays visible and the saving flag is reset so the user can retry.
        uiState = uiState.copy(
          notice = "无法保存引导状态，请重试",
          onboardingSaving = false,
        )
      }
    }
  }

  /** Drops the resolved splash slot. */
  fun clearError() {
    uiState = uiState.copy(splashSlot = null)
  }

  /** Resolves the splash slot; null when the config has no ad units. */
  private suspend fun resolveSplash(config: AdConfig): AdSlot? {
    // Returning early skips the fetchMe network call.
    if (config.slots.isEmpty()) return null
    val me = when (val meResult = container.authService.fetchMe()) {
      is Result.Success -> meResult.value
      is Result.Failure -> null
    }
    // Not a new user when fetchMe fails or returns no user.
    val isNewUser = me?.isCreatedWithinDays(config.strategy.newUserDays) ?: false
    return AdEligibility.firstEligibleSlot(
      config.slots(AdSlotType.SPLASH),
      container.prefsCache,
      config.strategy,
      isNewUser,
    )
  }

  /* ── Cold-start refresh ── */

  /**
   * Signs in when no credential is stored, then loads the current user.
   * Returns the first error, or null on success.
   */
  private suspend fun fetchLaunchResult(): Throwable? {
    val tokenState = container.authService
    val refreshCredential = container.prefsCache.sessionKey

    // A null or blank refresh token both count as no credential, and only then is a new session
    // requested.
    val hasCredential = !refreshCredential.isNullOrBlank()
    if (!hasCredential) {
      val sessionResult = tokenState.loginAsGuest()
      if (sessionResult is Result.Failure) return sessionResult.error
    }

    // fetchMe runs in both cases. On failure, user keeps its previous value.
    return when (val identityResult = container.authService.fetchMe()) {
      is Result.Success -> {
        user = identityResult.value
        null
      }
      is Result.Failure -> identityResult.error
    }
  }

  /** Shows the resolved splash ad in [group]. */
  suspend fun showLaunchAd(group: ViewGroup) {
    val state = uiState
    val slot = state.splashSlot ?: return
    container.pageLoader.show(
      slot.copy(scene = "app_launch"),
      group,
    )
  }

  /* ── The names the splash route's callbacks call these by ── */

  fun agreeAgreements() = syncProducts()
  suspend fun showSplash(group: ViewGroup) = showLaunchAd(group)
  fun finishSplash() = clearError()
  fun bootstrap() = startLoading()
  fun consumeMessage() = clearLoading()
  fun finishOnboarding() = markGuidanceSeen()
}
