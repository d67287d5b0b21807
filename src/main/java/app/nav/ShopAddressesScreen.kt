/*
 * Hosts the shop orders list and turns its three callbacks into navigation. Opening an order
 * pushes that order's route, and leaving the module goes back by the default path with fresh cache
 * results from the SDK host. A missing list sends the controller to the shopAddresses route.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.shop.ShopOrdersScreen

class ShopAddressesScreen(
    private val controller: NavHostController,
    private val sdkHost: SdkHost
) {

    @Composable
    fun ShowContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ShopOrdersScreen(
            onOpenOrderClick = { navigateToOrder(this.controller, it) },
            onExitOrdersModuleClick = { navigateToRoute(this.controller, this.sdkHost) },
            onListNotFound = { controller.navigate(route = "shopAddresses") }
        )
    }

    companion object {
        private fun navigateToOrder(controller: NavHostController, orderNo: String) {
            // The route text comes from RouteBuilder.shopOrderRoute, which receives the order
            // number.
            AppNav.navigateWithRoute(controller, RouteBuilder.shopOrderRoute(orderNo))
        }

        private fun navigateToRoute(controller: NavHostController, sdkHost: SdkHost) {
            // Both cache calls run on each exit tap, before the back navigation, not once per
            // screen.
            val cacheFetcher = sdkHost.cacheFetcher
            val cacheFileFetcherWithLogging = cacheFetcher.fetchAll()
            val cacheStore = sdkHost.cacheStore
            val cacheFileStoreWithLogging = cacheStore.snapshot()
            AppNav.navigateBackDefault(
                controller = controller,
                cacheFetcher = cacheFileFetcherWithLogging,
                cacheStore = cacheFileStoreWithLogging
            )
        }
    }
}

/**
 * File-private extension that passes the route straight to the controller's navigateToRoute.
 */
private fun AppNav.navigateWithRoute(controller: NavHostController, route: String) = controller.navigateToRoute(route)
