package app.launch

import app.model.AdConfig
import app.model.AdSlot
import app.model.AppVersion
import app.model.ClientFeatures
import app.model.OnboardingConfig
import app.model.Platform

/** Snapshot of everything the boot sequence resolves. */
data class StartupState(
    val loading: Boolean = true,
    val forceUpdate: AppVersion? = null,
    val pendingAgreements: List<LegalDocument> = emptyList(),
    val documents: List<LegalDocument> = emptyList(),
    val features: ClientFeatures = ClientFeatures.DISABLED,
    val platform: Platform = Platform.defaultValue(),
    val adConfig: AdConfig = AdConfig.EMPTY,
    val splashSlot: AdSlot? = null,
    val banned: Boolean = false,
    val identityReady: Boolean = false,
    val startupError: String? = null,
    val message: String? = null,
    val onboarding: OnboardingConfig? = null,
    val onboardingPages: List<OnboardingPage> = emptyList(),
    val onboardingPending: Boolean = false,
    val onboardingSaving: Boolean = false,
    val onboardingShop: Boolean = false,
) {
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
