package app.launch

import app.model.AdConfig
import app.model.AdSlot
import app.model.AgreementBrief
import app.model.AppVersion
import app.model.ClientFeatures
import app.model.LegalDocument
import app.model.OnboardingConfig
import app.model.OnboardingPage
import app.model.PlatformInfo

/** Snapshot of everything the boot sequence resolves. */
data class StartupState(
    val loading: Boolean = true,
    val required: AppVersion? = null,
    val pendingAgreements: List<AgreementBrief> = emptyList(),
    val documents: List<LegalDocument> = emptyList(),
    val features: ClientFeatures = ClientFeatures.DISABLED,
    val platform: PlatformInfo = PlatformInfo.getDefault(),
    val adConfig: AdConfig = AdConfig.EMPTY,
    val splashSlot: AdSlot? = null,
    val restrictedAccess: Boolean = false,
    val showSplashAd: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val onboarding: OnboardingConfig? = null,
    val onboardingRouteHelpers: List<OnboardingPage> = emptyList(),
    val showOnboarding: Boolean = false,
    val onboardingSaving: Boolean = false,
    val onboardingShop: Boolean = false,
) {
    // The names the splash screen reads the same fields by.
    val forceUpdate: AppVersion? get() = required
    val banned: Boolean get() = restrictedAccess
    val identityReady: Boolean get() = showSplashAd
    val startupError: String? get() = error
    val message: String? get() = notice
    val onboardingPages: List<OnboardingPage> get() = onboardingRouteHelpers
    val onboardingPending: Boolean get() = showOnboarding

    /** Boot finished with nothing blocking the user: no update, agreement, ban or error. */
    val isDefault: Boolean
        get() = !loading && forceUpdate == null && pendingAgreements.isEmpty() &&
            !banned && identityReady && startupError == null

    /** Boot finished and no onboarding is pending. */
    val needsOnboarding: Boolean
        get() = isDefault && !onboardingPending

    /** Boot finished, onboarding is pending and its config and all three pages are loaded. */
    val isOnboardingComplete: Boolean
        get() = isDefault && onboardingPending && onboarding != null
            && onboardingPages.size == 3
}
