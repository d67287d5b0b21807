/*
 * Shows ShopAddressesScreen with only a back callback. That callback returns through navigateHome
 * using the host's current brand style and capability flags.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.shop.ShopAddressesScreen

internal class PlaceholderScreen(
    private val controller: NavHostController,
    private val host: SdkHost,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on controller and host, which the lambda captures, so ShopAddressesScreen keeps
        // the same callback across recompositions.
        ShopAddressesScreen(onBack = remember(controller, host) {
            { navigateHome(controller, host) }
        })
    }

    private companion object {
        fun navigateHome(controller: NavHostController, host: SdkHost) {
            navigateBackDefault(controller, null, host.cacheFetcher.current(), host.cacheStore.capabilities())
        }
    }
}
