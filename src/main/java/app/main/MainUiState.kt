package app.main

import androidx.compose.ui.graphics.vector.ImageVector
import app.model.AppMe
import app.model.AppVersion
import app.model.CapabilityKind
import app.model.FamilyMe
import app.model.FeatureFlags
import app.model.InviteMe
import app.model.NewUserReward
import app.model.SignInStatus
import app.model.WalletSummary

/**
 * State of the Mine tab. serviceTiles and serviceItems are the service entries the tab's
 * destination hands in; isGuest holds until a non-guest account is loaded.
 */
data class MainUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val user: AppMe? = null,
    val summary: WalletSummary = WalletSummary.EMPTY,
    val hasNewReward: Boolean = false,
    val historyError: String? = null,
    val invite: InviteMe? = null,
    val flags: FeatureFlags = FeatureFlags.EMPTY,
    val newUserReward: NewUserReward? = null,
    val family: FamilyMe? = null,
    val signIn: SignInStatus? = null,
    val taskCount: Int = 0,
    val pendingCount: Int = 0,
    val error: String? = null,
    val update: AppVersion? = null,
    val showUpdate: Boolean = false,
    val notice: String? = null,
    val serviceTiles: List<AdArea> = emptyList(),
    val serviceItems: List<AdArea> = emptyList(),
) {
    val isGuest: Boolean get() = user?.isGuest ?: true

    // The names the Mine screen reads these by.
    val isLoading: Boolean get() = loading
    val isRefreshing: Boolean get() = refreshing
    val me: AppMe? get() = user
    val message: String? get() = notice
    val assets: WalletSummary get() = summary

    // The function forms the page template (MineLazyItemLambda) reads these by.
    fun user(): AppMe? = user
    @JvmName("isGuestNow")
    fun isGuest(): Boolean = isGuest
    fun newUserReward(): NewUserReward? = newUserReward
    fun capabilities(): FeatureFlags = flags
}

/** A service entry of the Mine tab; requiredCapability hides it while that feature is off. */
data class AdArea(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val requiredCapability: CapabilityKind? = null,
) {
    val title: String get() = label
}
