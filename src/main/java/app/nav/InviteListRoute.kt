/*
 * Composes the invite list destination. It first obtains an InviteListViewModel from the current
 * ViewModelStoreOwner through InviteListViewModelFactory. It then wraps the load, load-more and
 * refresh actions in remembered callback objects and renders InviteDetailScreen with them.
 * Navigation goes either to the "invite" route or back home, and the home path reads feature flags
 * and brand style from SdkHost.
 */
package app.nav

import app.invite2.SessionState
import app.invite2.StyleCache
import app.model.BrandStyle
import app.model.FeatureFlags
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.invite.InviteListViewModel
import app.invite.InviteDetailScreen
import app.ui.components.RealtimeRefresh

class InviteListRoute(
    private val controller: NavHostController,
    private val sdk: SdkHost,
) {
    @Composable
    fun content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A new factory is built on each recomposition, but viewModel() only calls it when the
        // owner's store has no InviteListViewModel under the default key yet; otherwise the stored
        // instance is returned and this factory is unused.
        val factory = InviteListViewModelFactory(sdk)
        // Throws IllegalStateException when the composition provides no owner.
        val owner =
            LocalViewModelStoreOwner.current
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        // Owners such as NavBackStackEntry carry default creation extras, and other owners get
        // empty extras; InviteListViewModelFactory ignores them in both cases.
        val creationExtras = when (owner) {
            is HasDefaultViewModelProviderFactory -> owner.defaultViewModelCreationExtras
            else -> CreationExtras.Empty
        }
        val vm: InviteListViewModel =
            viewModel(
                viewModelStoreOwner = owner,
                factory = factory,
                extras = creationExtras,
            )

        // Hands vm.load() to RealtimeRefresh as its action.
        RealtimeRefresh { vm.load() }

        val state = vm.state
        // Keyed on vm, so each callback object keeps its identity across recompositions and is
        // rebuilt only when a different view model instance arrives.
        val loadInitial = remember(vm) { InviteListLoadRef(vm) }
        val loadMore = remember(vm) { InviteListLoadMoreRef(vm) }
        val refreshList = remember(vm) { InviteListRefreshRef(vm) }

        InviteDetailScreen(
            state = state,
            onNavigateHome = { navigateHome(controller, sdk) },
            onLoadInitial = loadInitial,
            onLoadMore = loadMore,
            onRequestInvite = { controller.navigate("invite") },
            onRefresh = refreshList,
        )
    }

    companion object {
        private fun navigateHome(
            controller: NavHostController,
            sdk: SdkHost,
        ) {
            // cacheStore and navigationDefaults are the private aliases at the end of this file,
            // so this reads sdk.sessionState.featureSet.
            val routes = sdk.cacheStore.navigationDefaults()
            // The style comes from sdk.styleCache.style; both values are read when navigateHome
            // runs, not when the screen composes.
            controller.navigateBackDefault(
                defaults = routes,
                style = sdk.cacheFetcher.brandStyle(),
            )
        }
    }
}

// The cache names this route was written against: the brand style and the feature flags on SdkHost.
private val SdkHost.cacheStore get() = sessionState
private val SdkHost.cacheFetcher get() = styleCache
private fun SessionState.navigationDefaults() = featureSet
private fun StyleCache.brandStyle() = style
/**
 * The call is positional with the BrandStyle first, so it resolves to the navigateBackDefault
 * overload taking (BrandStyle, FeatureFlags) rather than back to this one.
 */
private fun NavHostController.navigateBackDefault(defaults: FeatureFlags, style: BrandStyle) = navigateBackDefault(style, defaults)
