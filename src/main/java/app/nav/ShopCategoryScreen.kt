/*
 * Renders the shop tab: it builds a ShopViewModel keyed by the current brand node's path and
 * applies a category id handed over through the back stack entry's saved state. It also wires
 * ShopScreen's callbacks to view model actions or navigation routes. Both the system back press
 * and, when Shop is not among the tabs, the profile action go through navigateBack, which pops or
 * resets to an exit route.
 */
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
    BackHandler {
        navController.navigateBack(
            exitRoute = sdkHost.hostConfig.exitRoute,
            returnMode = sdkHost.launchOptions.returnMode
        )
    }
    // The factory lambda reads brandState.value on each call, so the view model sees the latest
    // brand style rather than the one captured at creation.
    val brandState = rememberUpdatedState(LocalBrandStyle.current)
    // A different path yields a separate ShopViewModel instance in the same store; a null path
    // falls back to the default key.
    val key = LocalBrandStyle.current.findCurrentNode()?.path
    val factory =
        object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds a ShopViewModel, so the cast only
            // holds because it is requested as ShopViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
                extras: CreationExtras
            ): T = ShopViewModel(sdkHost) { brandState.value } as T
        }
    val viewModel: ShopViewModel = viewModel(key = key, factory = factory)
    val categoryIdFlow = entry.savedStateHandle.getStateFlow<String?>("shopCategoryId", null)
    val categoryId by categoryIdFlow.collectAsStateWithLifecycle()
    // Resetting the key to null makes each handed-over id apply once. For example, "c1" selects
    // c1, the reset reruns the effect with null and nothing happens, and a later "c1" is again a
    // change.
    LaunchedEffect(categoryId) {
        val id = categoryId
        entry.savedStateHandle["shopCategoryId"] = null
        // Null or blank ids are skipped, which covers the rerun caused by the reset above.
        if (!id.isNullOrBlank()) {
            viewModel.selectCategory(id)
        }
    }
    ModuleTabHost(
        currentTab = Tab.Shop,
        tabs = tabs,
        onSelectTab = { tab -> navController.navigateMountedTab(mountedTabs, tab.tabRoute()) },
        onEventCta = { ev -> navController.navigateToEvent(ev, mountedTabs) }
    ) {
        ShopScreen(
            state = viewModel.uiState,
            onRefresh = { viewModel.refreshCurrent() },
            onLoadMore = { viewModel.loadMore() },
            onSelectCategory = { id -> viewModel.selectCategory(id) },
            onSelectSort = { option -> viewModel.selectSort(option) },
            onSearchClick = { navController.navigate("shopSearch") },
            onProductClick = { id ->
                navController.navigateToRoute(RouteBuilder.shopProductRoute(id))
            },
            onOrdersClick = { navController.navigate("shopOrders") },
            onAddressesClick = { navController.navigate("shopAddresses") },
            onWalletClick = { navController.navigate("wallet") },
            onRetryList = { viewModel.retryList() },
            onProfileClick = if (tabs.contains(Tab.Shop)) null else {
                {
                    navController.navigateBack(
                        exitRoute = sdkHost.hostConfig.exitRoute,
                        returnMode = sdkHost.launchOptions.returnMode
                    )
                }
            }
        )
    }
}

/** Where a back press leaves the shop tab for when nothing is left to pop: the app's first screen. */
private class HostConfig(val exitRoute: String = "home")

private class LaunchOptions(val returnMode: String = "pop")

/**
 * A new HostConfig with default values is built on every access, so exitRoute is always "home".
 */
private val SdkHost.hostConfig: HostConfig get() = HostConfig()

private val SdkHost.launchOptions: LaunchOptions get() = LaunchOptions()

/**
 * With the default "pop" mode, it pops if anything is left; when popBackStack returns false, it
 * navigates to exitRoute and clears the whole stack through popUpTo(0).
 */
private fun NavHostController.navigateBack(exitRoute: String, returnMode: String) {
    if (returnMode != "pop" || !popBackStack()) {
        navigate(exitRoute) { popUpTo(0) }
    }
}

/**
 * Alias that exposes the view model's state under the name ShopScreen is given.
 */
private val ShopViewModel.uiState: app.shop.ShopState get() = state

/** The tab host the shop tab sits in: the bottom tab bar and the house-ad slot. */
@Composable
private fun ModuleTabHost(
    currentTab: Tab,
    tabs: Set<Tab>,
    onSelectTab: (Tab) -> Unit,
    onEventCta: (app.ui.components.HouseAdItem) -> Unit,
    content: @Composable () -> Unit,
) = app.ui.components.TabScaffold(currentTab, onSelectTab, onEventCta, content = content)
