/*
 * Builds the scan screen from a ScanViewModel and passes it the model's state plus callbacks. Most
 * callbacks are the model's own methods; two are navigation actions, one going forward and one
 * going back through navigateBackDefault with the host's cache fetcher value and cache snapshot.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.scan.ScanViewModel
import app.scan.scanScreen

/**
 * Content of the scan step. Moving on opens the `family` route and drops
 * `scan` from the back stack.
 */
internal class FamilyRouteContent(
    private val navController: NavHostController,
    private val host: SdkHost,
) {
    @Composable
    fun content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Throws IllegalStateException when no owner is in the composition; the owner scopes the
        // view model so it outlives recomposition.
        val owner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // Uses the owner's default creation extras when it offers them, else empty extras;
        // PeekViewModelFactory builds the model from host.
        val familyViewModel: ScanViewModel = viewModel(
            viewModelStoreOwner = owner,
            factory = FamilyViewModelFactory(host),
            extras = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty,
        )
        val state = familyViewModel.state

        // Each callback is remembered on its key, so scanScreen gets the same references across
        // recompositions until the view model, controller or host changes.
        scanScreen(
            state,
            remember(familyViewModel) { familyViewModel::setMessage },
            remember(familyViewModel) { familyViewModel::pair },
            remember(familyViewModel) { familyViewModel::saveOfficerRoles },
            remember(familyViewModel) { familyViewModel::load },
            remember(familyViewModel) { familyViewModel::consumeMessage },
            remember(familyViewModel) { familyViewModel::closeFamily },
            remember(navController) {
                {
                    navController.navigate("family") {
                        popUpTo("scan") { inclusive = true }
                    }
                }
            },
            remember(familyViewModel) { familyViewModel::cancel },
            remember(navController, host) {
                {
                    // The cache values are read each time the back action runs, not once at
                    // composition.
                    navController.navigateBackDefault(
                        current = host.cacheFetcher.current(),
                        snapshot = host.cacheStore.snapshot(),
                    )
                }
            },
        )
    }
}

/** The scan step's view model: PeekViewModelFactory builds ScanViewModel. */
private fun FamilyViewModelFactory(host: SdkHost): ViewModelProvider.Factory = PeekViewModelFactory(host)
