/*
 * Shows the order detail for the order number carried in the back-stack entry. Its back action
 * gathers results from the SDK host's caches and hands them to the default back navigation.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.shop.ShopOrderDetailScreen

class OrderDetailScreen(
    private val controller: NavHostController,
    private val sdkHost: SdkHost
) {

    @Composable
    fun ShowContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle and a missing orderNo key both yield an empty order number.
        val orderNo = entry.arguments?.getString("orderNo") ?: ""

        ShopOrderDetailScreen(
            orderNo = orderNo,
            onBackToOrdersClick = { navigateToRoute(this.controller, this.sdkHost) }
        )
    }

    companion object {
        /**
         * Calls fetchAll on the host's cacheFetcher and snapshot on its cacheStore on each tap,
         * then passes both results to AppNav.navigateBackDefault.
         */
        private fun navigateToRoute(controller: NavHostController, sdkHost: SdkHost) {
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
