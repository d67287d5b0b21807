/*
 * Renders the channel member route by getting a MemberSearchViewModel through
 * InviteViewModelFactory and passing it to ChannelScreen with invite and back callbacks. It also
 * passes whether inviting is allowed. A resume hook refreshes the view model unless a load is
 * already running. The private extensions at the bottom map the host's sessionState and styleCache
 * onto the names that the navigation helpers use.
 */
package app.nav

import app.invite2.SessionState
import app.invite2.StyleCache
import app.model.BrandStyle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.model.CapabilityKind
import app.ui.channel.ChannelScreen
import app.ui.channel.MemberSearchViewModel

internal class InviteScreen(
    private val controller: NavHostController,
    private val host: SdkHost,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Throws IllegalStateException with this message when no owner is present. The view model
        // lives in that owner's store, so recomposition reuses it.
        val owner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        val vm = viewModel<MemberSearchViewModel>(
            viewModelStoreOwner = owner,
            factory = InviteViewModelFactory(host)
        )

        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refreshOnResume(vm) }

        ChannelScreen(
            vm = vm,
            onInvite = remember(controller) { { navigateToInvite(controller) } },
            onBack = remember(controller, host) { { navigateHome(controller, host) } },
            canInvite = host.cacheStore.capabilities().supports(CapabilityKind.Invite),
        )
    }

    private companion object {
        // Refreshes on resume unless a load is already running.
        fun refreshOnResume(vm: MemberSearchViewModel) {
            // Skipping while loading keeps a resume from stacking a second refresh on one already
            // in flight.
            if (!vm.state.isLoading()) vm.refresh()
        }
        fun navigateToInvite(controller: NavHostController) {
            // Pushes the literal "invite" route onto the controller's back stack.
            controller.navigate("invite")
        }
        fun navigateHome(controller: NavHostController, host: SdkHost) {
            navigateBackDefault(controller, null, host.cacheFetcher.current(), host.cacheStore.capabilities())
        }
    }
}

// The cache names this route was written against: the brand style and the feature flags on SdkHost.
private val SdkHost.cacheStore get() = sessionState
/**
 * Resolves to the host's styleCache. current() then yields its style for back navigation.
 */
private val SdkHost.cacheFetcher get() = styleCache
/**
 * Returns the same SessionState, so "capabilities" and the session state are one object.
 */
private fun SessionState.capabilities() = this
/**
 * Delegates to isFeatureEnabled, so canInvite follows the session's feature flags.
 */
private fun SessionState.supports(kind: CapabilityKind) = isFeatureEnabled(kind)
private fun StyleCache.current() = style
/**
 * Forwards only style and the session's featureSet to the controller's navigateBackDefault.
 */
private fun navigateBackDefault(controller: NavHostController, route: String?, style: BrandStyle, flags: SessionState) =
    controller.navigateBackDefault(style, flags.featureSet)
