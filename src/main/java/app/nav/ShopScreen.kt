/*
 * Hosts the shop product screen, reading the product id from the back-stack entry and routing the
 * screen's callbacks to navigation targets. The system back press and the screen's own back action
 * both call navigateBackOrFallback with "shop" as fallback, plus the client kind and preferred
 * scheme read from the SDK caches. Detail requests build an order route through ShopRoutes, and a
 * tapped ad item is handed with the set to navigateToEvent.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.shop.shopProductRoute
import app.ui.components.HouseAdItem

/**
 * Nav destination showing the shop product-detail screen.
 */
class ShopScreen(
    private val controller: NavHostController,
    private val sdk: SdkHost,
    private val set: Set<*>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Missing arguments and a missing key both collapse to an empty string, so
        // shopProductRoute always receives a non-null id.
        val id = entry.arguments?.getString("id").orEmpty()
        // While this destination is composed, the system back press is intercepted and sent to
        // navigateToShop instead of the default pop.
        BackHandler(onBack = { navigateToShop(controller, sdk) })
        shopProductRoute(
            id = id,
            onBack = { navigateToShopDetail(controller, sdk) },
            onNavigateToLogin = { navigateToWechatLoginFromShop(controller) },
            onNavigateToAddresses = { navigateToAddresses(controller) },
            onNavigateToOrders = { navigateToOrders(controller) },
            onOpenDetail = { productId ->
                navigateRoute(controller, ShopRoutes.shopOrderRoute(productId))
            },
            onOpenProduct = { ad -> openOrderItem(controller, set, ad) }
        )
    }

    companion object {
        fun navigateToShop(controller: NavHostController, sdk: SdkHost) {
            navigateBackOrFallback(
                controller = controller,
                fallbackRoute = "shop",
                normalizedClientKind = sdk.cacheFetcher.normalizedClientKind(),
                preferredScheme = sdk.cacheStore.preferredScheme()
            )
        }

        private fun navigateToShopDetail(controller: NavHostController, sdk: SdkHost) {
            navigateBackOrFallback(
                controller = controller,
                fallbackRoute = "shop",
                normalizedClientKind = sdk.cacheFetcher.normalizedClientKind(),
                preferredScheme = sdk.cacheStore.preferredScheme()
            )
        }

        private fun navigateToWechatLoginFromShop(controller: NavHostController) {
            controller.navigate("wechatLogin")
        }

        fun navigateToAddresses(controller: NavHostController) {
            controller.navigate("shopAddresses")
        }

        private fun navigateToOrders(controller: NavHostController) {
            controller.navigate("shopOrders")
        }
        fun openOrderItem(controller: NavHostController,  set: Set<*>, item: HouseAdItem) {
            navigateToEvent(controller, item, set)
        }
    }
}

/** Shop route strings; RouteBuilder is their one home. */
private object ShopRoutes {
    /**
     * Passes the argument unchanged to RouteBuilder; the shop screen supplies a product id here.
     */
    fun shopOrderRoute(orderNo: String) = RouteBuilder.shopOrderRoute(orderNo)
}
