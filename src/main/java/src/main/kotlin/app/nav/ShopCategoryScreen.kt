package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.locals.LocalBrandStyle
import app.nav.RouteBuilder
import app.shop.ShopScreen
import app.shop.ShopViewModel
import app.ui.components.Tab
import app.ui.components.TabScaffold

// Content of the shop destination; a category picked elsewhere arrives through
// the back stack entry's saved state under "shopCategoryId".
@Composable
fun AnimatedContentScope.ShopCategoryScreen(
    entry: NavBackStackEntry,
    navController: NavHostController,
    sdkHost: SdkHost,
    tabs: Set<app.ui.components.Tab>,
    mountedTabs: Set<app.ui.components.Tab>
) {
    // Back press goes through the default back navigation (first visible tab when nothing is left to
    // pop) rather than a plain pop.
    BackHandler {
        navController.navigateBackDefault(sdkHost.styleCache.style, sdkHost.sessionState.featureSet)
    }
    // The factory lambda reads this holder, so a ViewModel created earlier still sees the latest
    // brand style.
    val brandState = rememberUpdatedState(LocalBrandStyle.current)
    val key = LocalBrandStyle.current.findCurrentNode()?.path
    val factory =
        object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds a ShopViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
                extras: CreationExtras
            ): T = ShopViewModel(sdkHost) { brandState.value } as T
        }
    // Keyed by the brand node path, so each path gets its own ShopViewModel; a null path uses the
    // default key.
    val viewModel: ShopViewModel = viewModel(key = key, factory = factory)
    val categoryIdFlow = entry.savedStateHandle.getStateFlow<String?>("shopCategoryId", null)
    val categoryId by categoryIdFlow.collectAsStateWithLifecycle()
    LaunchedEffect(categoryId) {
        val id = categoryId
        // Copy the id first, then clear the key so a category is applied once; the rerun with null
        // does nothing.
        entry.savedStateHandle["shopCategoryId"] = null
        if (!id.isNullOrBlank()) {
            viewModel.selectCategoryById(id)
        }
    }
    TabScaffold(
        tab = Tab.Shop,
        onSelectTab = { tab -> navController.navigateMountedTab(mountedTabs, tab.route) },
        onOpenHouseAd = { ev -> navController.navigateToEvent(ev, mountedTabs) }
    ) {
        ShopScreen(
            state = viewModel.state,
            onRefresh = { viewModel.refresh() },
            onLoadMore = { viewModel.loadMore() },
            onSelectCategory = { id -> viewModel.selectCategory(id) },
            onSelectSort = { option -> viewModel.selectSort(option) },
            onOpenSearch = { navController.navigate("shopSearch") },
            onOpenProduct = { id ->
                navController.navigateToRoute(RouteBuilder.shopProductRoute(id))
            },
            onOpenOrders = { navController.navigate("shopOrders") },
            onOpenAddresses = { navController.navigate("shopAddresses") },
            onOpenWallet = { navController.navigate("wallet") },
            onRetry = { viewModel.retry() },
            onBack = if (tabs.contains(Tab.Shop)) null else {
                {
                    // Given only when Shop is not one of the tabs; it leaves the same way a back
                    // press does.
                    navController.navigateBackDefault(sdkHost.styleCache.style, sdkHost.sessionState.featureSet)
                }
            }
        )
    }
}
