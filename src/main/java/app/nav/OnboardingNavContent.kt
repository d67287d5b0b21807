/*
 * Shows the splash and onboarding screen. It gets a LaunchViewModel from the current view-model
 * store owner, built by OnboardingViewModelFactory with the SDK host, and passes its UI state and
 * callback wrappers to SplashScreenContent. Going home and closing the app are handled here, not
 * in the view model.
 */
package app.nav

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.launch.LaunchViewModel
import app.launch.SplashScreenContent

class OnboardingNavContent(
    private val controller: NavHostController,
    private val context: Context,
    private val sdk: SdkHost
) {

    @Composable
    fun renderOnboardingScreen(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Throws if the composition provides no owner, since the view model needs a store to live
        // in.
        val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // Owners without a default factory supply no extras, so an empty set is passed instead.
        val factoryExtras =
            (viewModelStoreOwner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty
        // With a null key, the owner keeps one LaunchViewModel that is reused across
        // recompositions, and the factory runs only when none exists yet.
        val model: LaunchViewModel = viewModel(
            modelClass = LaunchViewModel::class,
            viewModelStoreOwner = viewModelStoreOwner,
            key = null,
            factory = OnboardingViewModelFactory(sdk),
            extras = factoryExtras
        )
        SplashScreenContent(
            uiState = model.uiState,
            onAgreeAgreements = AgreeAgreementsRef(model),
            onShowSplashScreen = ShowSplashRef(model),
            onFinishSplashScreen = FinishSplashRef(model),
            onNavigateToMain = { navigateHome(controller) },
            onStartLoading = BootstrapRef(model),
            onConsumePreloadMsg = ConsumeMessageRef(model),
            onCloseApp = { finishActivity(context) },
            onOnboardingFinish = OnboardingFinishRef(model)
        )
    }

    /**
     * Does nothing when the context is not an Activity.
     */
    private fun finishActivity(context: Context) {
        (context as? Activity)?.finish()
    }

    // Goes to the home screen and removes the splash screen from the back stack.
    private fun navigateHome(controller: NavHostController) {
        controller.navigate("home") {
            // Inclusive pops the splash entry itself, not just the entries above it.
            popUpTo("splash") {
                inclusive = true
            }
        }
    }
}
