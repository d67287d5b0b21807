/*
 * Renders the WeChat binding route by getting a WechatBindViewModel from the current
 * ViewModelStoreOwner through BindViewModelFactory and handing BindWechatContent its state plus
 * callback objects. Each callback only forwards to the view model. A resume hook re-checks whether
 * WeChat is enabled. Back navigation goes through navigateHome, which reads the host's current
 * style and capabilities when it runs.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.account.bind.BindWechatContent
import app.account.bind.WechatBindViewModel
import app.account.bind.isLoading
import app.bootstrap.SdkHost

internal class DashboardScreen(
    private val controller: NavHostController,
    private val host: SdkHost,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // checkNotNull throws IllegalStateException with this message when no owner is present in
        // the composition. The view model is scoped to that owner, so recompositions get the same
        // instance back.
        val owner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // BindViewModelFactory receives the host, so the view model is built from host
        // dependencies rather than a no-arg constructor.
        val vm = viewModel<WechatBindViewModel>(
            viewModelStoreOwner = owner,
            factory = BindViewModelFactory(host)
        )

        // Fires on each ON_RESUME of the current lifecycle, so returning to this screen triggers a
        // fresh check.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refreshOnResume(vm) }

        // Keyed on vm, so these callback objects are rebuilt only when a different view model
        // instance arrives. BindWechatContent receives the same references across recompositions.
        val requestWxBind = remember(vm) { RequestWxBindAction(vm) }
        val dismissWxRebind = remember(vm) { DismissWxRebindConfirmAction(vm) }
        val confirmWxRebind = remember(vm) { ConfirmWxRebindAction(vm) }
        val dismissMockAuth = remember(vm) { DismissMockAuthAction(vm) }
        val confirmMockAuth = remember(vm) { ConfirmMockAuthAction(vm) }
        val dismissSuccess = remember(vm) { DismissSuccessAction(vm) }
        val consumeMessage = remember(vm) { ConsumeMessageAction(vm) }
        // Keyed on controller and host because the lambda captures both. Style and capabilities
        // are read at click time, not when the lambda is remembered.
        val goHome: () -> Unit = remember(controller, host) { { navigateHome(controller, host) } }
        val requestUnbind = remember(vm) { RequestUnbindAction(vm) }
        val dismissUnbind = remember(vm) { DismissUnbindAction(vm) }
        val unbind = remember(vm) { UnbindAction(vm) }
        // The same load callback serves as onRetry, so a retry repeats the view model's load path.
        val load = remember(vm) { LoadAction(vm) }

        BindWechatContent(
            state = vm.uiState,
            onBindWechat = requestWxBind,
            onDismissRebindConfirm = dismissWxRebind,
            onConfirmWechatRebind = confirmWxRebind,
            onDismissMockAuth = dismissMockAuth,
            onConfirmMockAuth = confirmMockAuth,
            onDismissSuccess = dismissSuccess,
            onClearMessage = consumeMessage,
            onBack = goHome,
            onRequestUnbind = requestUnbind,
            onDismissUnbindConfirm = dismissUnbind,
            onConfirmUnbind = unbind,
            onRetry = load,
        )
    }

    private companion object {
        fun navigateHome(controller: NavHostController, host: SdkHost) {
            navigateBackDefault(controller, null, host.cacheFetcher.current(), host.cacheStore.capabilities())
        }
        // Re-checks on resume unless a load is already running.
        fun refreshOnResume(vm: WechatBindViewModel) {
            // Skipping while loading keeps a resume during an in-flight request from starting a
            // second, overlapping check.
            if (!vm.uiState.isLoading) vm.checkWechatEnabled()
        }
    }
}
