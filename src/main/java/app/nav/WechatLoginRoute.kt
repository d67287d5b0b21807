/*
 * Composes the invite screen for this route. It captures the current brand style in a State and
 * selects a StatusViewModel keyed by the current node's path, built through LoadViewModelFactory
 * with that State. The view model refreshes its flags on every resume and gets its initial load
 * through RealtimeRefresh. Its state, plus remembered load-more and code-submit callbacks, feed
 * inviteScreen, whose navigation targets are "inviteDetail", "wechatLogin" and home.
 */
package app.nav

import androidx.compose.runtime.State
import app.invite2.SessionState
import app.invite2.StyleCache
import app.model.BrandStyle
import app.model.FeatureFlags
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.invite.StatusViewModel
import app.invite.inviteScreen
import app.locals.LocalBrandStyle
import app.ui.components.RealtimeRefresh

class WechatLoginRoute(
    private val controller: NavHostController,
    private val sdk: SdkHost,
) {
    @Composable
    fun content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // rememberUpdatedState returns the same State object on every recomposition but updates
        // its value to the latest LocalBrandStyle, so the factory holding it sees the current
        // style whenever it reads it later.
        val sessionState = rememberUpdatedState(LocalBrandStyle.current)
        // findCurrentNode may return null; then routePath is null and viewModel() falls back to
        // its default class-based key, so every composition without a node shares one view model.
        val session = LocalBrandStyle.current.findCurrentNode()
        val routePath = session?.path

        // Like the owner and extras below, the factory is only used when no view model exists yet
        // under routePath.
        val factory =
            LoadViewModelFactory(
                sdk = sdk,
                styleState = sessionState,
            )

        // Throws IllegalStateException when the composition provides no owner.
        val owner =
            LocalViewModelStoreOwner.current
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

        // Owners such as NavBackStackEntry supply their default creation extras; any other owner
        // gets empty extras.
        val creationExtras =
            when (owner) {
                is HasDefaultViewModelProviderFactory -> owner.defaultViewModelCreationExtras
                else -> CreationExtras.Empty
            }

        // Keyed by the current node's path, so each node gets its own view model.
        val inviteViewModel: StatusViewModel =
            viewModel(
                viewModelStoreOwner = owner,
                key = routePath,
                factory = factory,
                extras = creationExtras,
            )

        // Runs every time the lifecycle owner reaches ON_RESUME, including returns from another
        // screen, not just the first resume.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            inviteViewModel.refreshFlags()
        }

        // Hands loadInitial() to RealtimeRefresh as its action.
        RealtimeRefresh { inviteViewModel.loadInitial() }

        val state = inviteViewModel.state
        // Keyed on the view model, so the callbacks keep their identity across recompositions and
        // are rebuilt only when routePath selects a different instance.
        val loadMore = remember(inviteViewModel) { LoadFunction(inviteViewModel) }
        val submitInviteCode = remember(inviteViewModel) { ApplyFunction(inviteViewModel) }

        inviteScreen(
            state = state,
            submitInviteCode = submitInviteCode,
            openInvitationLink = { controller.navigate("inviteDetail") },
            openWechatLogin = { controller.navigate("wechatLogin") },
            openHome = { navigateHome(controller, sdk) },
            loadMore = loadMore,
        )
    }

    companion object {
        /** The brand style held by the route's State, read on each call. */
        fun sessionOf(state: State<*>): BrandStyle = state.value as BrandStyle

        private fun navigateHome(
            controller: NavHostController,
            sdk: SdkHost,
        ) {
            // Through the private aliases at the end of this file, this reads
            // sdk.sessionState.featureSet.
            val routes = sdk.cacheStore.navigationDefaults()
            // The style comes from sdk.styleCache.style; both values are read when the home action
            // runs, not at composition.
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
 * The call is positional with the BrandStyle first, so it resolves to the (BrandStyle,
 * FeatureFlags) overload rather than recursing into this one.
 */
private fun NavHostController.navigateBackDefault(defaults: FeatureFlags, style: BrandStyle) = navigateBackDefault(style, defaults)
