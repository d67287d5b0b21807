package app.ui.discover

import app.model.FeatureFlags
import app.model.WalletSummary

/**
 * Aggregated state for the Discover screen, with separate loading and error
 * fields for each section.
 */
data class DiscoverState(
    val loading: Boolean = true,
    val contentRevision: Int = 0,
    val refreshing: Boolean = false,
    val walletLoading: Boolean = loading,
    val walletLoaded: Boolean = !loading,
    val walletError: String? = null,
    val signInLoading: Boolean = loading,
    val signInLoaded: Boolean = !loading,
    val signInError: String? = null,
    val entriesLoading: Boolean = loading,
    val tasksLoading: Boolean = loading,
    val tasksError: String? = null,
    val productsLoading: Boolean = loading,
    val banners: List<WebBanner> = emptyList(),
    val bannersLoading: Boolean = loading,
    val bannersError: String? = null,
    val nickname: String = "",
    val avatarUrl: String? = null,
    val isGuest: Boolean = false,
    val levelName: String? = null,
    val continuousDays: Int = 0,
    val signInLadder: List<SignInLadderDay> = emptyList(),
    val signedToday: Boolean = false,
    val wallet: WalletSummary = WalletSummary.empty,
    val entries: List<VipEntry> = emptyList(),
    val products: List<SkyProduct> = emptyList(),
    val productsPage: Int = 1,
    val productsHasMore: Boolean = false,
    val productsLoadingMore: Boolean = false,
    val productsError: String? = null,
    val productsMoreError: String? = null,
    val tasks: List<CenterTask> = emptyList(),
    val notices: List<SiteNotice> = emptyList(),
    val noticesError: String? = null,
    val noticesLoading: Boolean = loading,
    val flags: FeatureFlags = FeatureFlags.empty,
    val error: String? = null,
    val message: String? = null,
)
