/*
 * Holds the whole Discover screen in one immutable state value, with file-level type aliases and
 * extension properties alongside it. The section `...Loading` and `...Loaded` defaults are
 * computed from `loading` when the object is built, so `DiscoverState(loading = false)` starts
 * with every section's loading flag false and `walletLoaded` and `signInLoaded` true, unless a
 * value is passed explicitly. Later `copy` calls keep those section flags as they are, even if
 * they change `loading`.
 */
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

// The section item types under the names this state uses.
typealias WebBanner = app.model.DiscoveryBanner
/**
 * Ladder days are plain `Int`s, which is why `getSignInLadder` can return `List<Int>` directly.
 */
typealias SignInLadderDay = Int
typealias VipEntry = app.model.ReadingEntry
typealias SkyProduct = app.model.ShopProduct
typealias CenterTask = app.model.TaskItem
typealias SiteNotice = app.model.ContentMessage

/**
 * Default for `wallet`. It needs a companion object on `WalletSummary` and is visible only inside
 * this module.
 */
internal val WalletSummary.Companion.empty: WalletSummary get() = WalletSummary.EMPTY
internal val FeatureFlags.Companion.empty: FeatureFlags get() = FeatureFlags.EMPTY

// The names the discover blocks read these flags by.
val DiscoverState.isWalletLoaded: Boolean get() = walletLoaded
val DiscoverState.isSignInLoaded: Boolean get() = signInLoaded
val DiscoverState.isSignInLoading: Boolean get() = signInLoading
val DiscoverState.isSignedToday: Boolean get() = signedToday
val DiscoverState.isNoticesLoading: Boolean get() = noticesLoading
val DiscoverState.isBannersLoading: Boolean get() = bannersLoading
val DiscoverState.isEntriesLoading: Boolean get() = entriesLoading
val DiscoverState.isTasksLoading: Boolean get() = tasksLoading
/**
 * Products have no loaded field of their own, so this is just the inverse of `productsLoading`.
 * The default state therefore reads false here, and `productsLoadingMore` has no effect on it.
 */
val DiscoverState.isProductsLoaded: Boolean get() = !productsLoading
/**
 * A function rather than a property, returning the same list instance held in the state.
 */
fun DiscoverState.getSignInLadder(): List<Int> = signInLadder
