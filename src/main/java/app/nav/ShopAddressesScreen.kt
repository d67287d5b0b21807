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
            onOpenOrder = { navigateToOrder(this.controller, it.orderNo) },
            onBack = { navigateToRoute(this.controller, this.sdkHost) },
            onOpenAddresses = { controller.navigate(route = "shopAddresses") }
        )
    }

    companion object {
        /**
         * The order number goes into the route through RouteBuilder.shopOrderRoute.
         */
        private fun navigateToOrder(controller: NavHostController, orderNo: String) {
            controller.navigateToRoute(RouteBuilder.shopOrderRoute(orderNo))
        }

        /**
         * Reads the brand style and feature flags when the click happens and hands them to
         * navigateBackDefault.
         */
        private fun navigateToRoute(controller: NavHostController, sdkHost: SdkHost) {
            controller.navigateBackDefault(sdkHost.styleCache.style, sdkHost.sessionState.featureSet)
        }
    }
}
