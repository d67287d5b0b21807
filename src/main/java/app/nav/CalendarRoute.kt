/*
 * Shows the sign-in screen for one navigation destination. It gets a SignInViewModel tied to the
 * current view model owner, builds it from the shared SdkHost, and passes the view model's state
 * to signInScreen. Each user action in the screen goes to one view model method. Going back uses
 * the controller's default back navigation, with the style and feature set read from the SDK at
 * the moment of the tap.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.signin.SignInViewModel
import app.ui.signin.signInScreen

internal class CalendarRoute(
    private val controller: NavHostController,
    private val sdk: SdkHost,
) {

    /**
     * Lets a route instance be called directly as the composable content of a destination; it only
     * forwards its arguments to Content.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) =
        Content(animatedContentScope, entry)

    @Composable
    private fun Content(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // viewModel returns the instance already stored for the current owner, so the factory runs
        // only the first time and the sdk it captures then is the one kept.
        val vm: SignInViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                // The factory builds a SignInViewModel whatever modelClass asks for, so the cast
                // only holds when the requested type is SignInViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                    SignInViewModel(sdk) as T
            },
        )
        val state = vm.state
        // Each callback is a bound reference to this vm, so actions reach the instance whose state
        // is shown.
        signInScreen(
            state = state,
            onNavigateBack = {
                controller.navigateBackDefault(sdk.styleCache.style, sdk.sessionState.featureSet)
            },
            onRefresh = vm::refresh,
            onClaimTodayReward = vm::sign,
            onSignIn = vm::makeup,
            onPageChanged = vm::shiftMonth,
            onCheckStatus = vm::retryCalendar,
            onStartObserving = vm::load,
            onClearSignInResult = vm::consumeMessage,
        )
    }
}
