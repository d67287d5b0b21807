/*
 * Hosts the coupon screen for a destination. It builds the screen's ClaimViewModel through a
 * factory that passes in the SDK, this class's mode and the entry's "id" argument. Navigation
 * requests from the screen go through navigate with launchSingleTop set.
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
import androidx.navigation.NavOptionsBuilder
import app.bootstrap.SdkHost
import coupon.ClaimViewModel
import coupon.CouponScreen

class SingleTopNavContent(
    private val controller: NavHostController,
    private val sdk: SdkHost,
    private val mode: String,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Left nullable, so a missing id reaches ClaimViewModel as null, not as an empty string.
        val code = entry.arguments?.getString("id")
        // viewModel calls the factory only when the current ViewModelStoreOwner holds no
        // ClaimViewModel yet. Inside a NavHost destination that owner is the back-stack entry, so
        // recompositions keep the model built with the first code.
        val couponViewModel: ClaimViewModel = viewModel(factory = ArgsViewModelFactory(sdk, mode, code))
        CouponScreen(
            viewModel = couponViewModel,
            onBack = { popBack(controller) },
            onNavigate = { target -> navigateSingleTop(controller, target) }
        )
    }

    class ArgsViewModelFactory(private val sdk: SdkHost, private val mode: String, private val code: String?) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and extras and always builds a ClaimViewModel. The unchecked cast is
         * correct only when ClaimViewModel is the requested class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            @Suppress("UNCHECKED_CAST")
            return ClaimViewModel(sdk, mode, code) as T
        }
    }

    private companion object {
        private fun popBack(controller: NavHostController) {
            controller.popBackStack()
        }

        private fun navigateSingleTop(controller: NavHostController, target: String) {
            controller.navigate(target) { singleTop(this) }
        }

        private fun singleTop(builder: NavOptionsBuilder) {
            // With launchSingleTop set, navigating to a target already on top of the stack reuses
            // that entry instead of adding a second copy.
            builder.launchSingleTop = true
        }
    }
}
