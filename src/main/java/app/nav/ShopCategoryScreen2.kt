/*
 * Hosts the shop search screen backed by a ShopSearchViewModel from the current store owner.
 * Keyword, search, history, paging and refresh events go straight to the view model. Picking a
 * category returns its id to the previous back stack entry and pops. Picking a product navigates
 * forward, and back goes through the default back route using the cache expiry state and logout
 * message.
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.shop.ShopSearchScreen
import app.shop.ShopSearchViewModel

@Composable
fun ShopCategoryScreen2(sdk: SdkHost, controller: NavHostController) {
    val owner = LocalViewModelStoreOwner.current
    checkNotNull(owner) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    // No key is given, so the owner keeps one ShopSearchViewModel for this type.
    // SearchViewModelFactory is used only when none is stored yet.
    val viewModel = viewModel<ShopSearchViewModel>(
        viewModelStoreOwner = owner,
        factory = SearchViewModelFactory(sdk),
        extras = extras
    )
    ShopSearchScreen(
        state = viewModel.searchState(),
        onKeywordChange = viewModel::updateKeyword,
        onSearch = viewModel::submitSearch,
        onClearHistory = viewModel::clearHistory,
        onOpenCategory = { categoryId -> returnCategory(controller, categoryId) },
        onOpenProduct = { productId -> openDetail(controller, productId) },
        onBack = { navigateHome(controller, sdk) },
        onLoadMore = viewModel::loadMore,
        onRefresh = viewModel::refresh
    )
}

private fun navigateHome(controller: NavHostController, sdk: SdkHost) {
    navigateBackDefault(
        controller = controller,
        isExpired = sdk.cacheFetcher.isExpired(),
        logoutMessage = sdk.cacheStore.logoutMessage()
    )
}

// Hands the chosen category back to the previous screen.
private fun returnCategory(controller: NavHostController, categoryId: String) {
    // The id is written before popping because previousBackStackEntry refers to the screen below
    // this one only while this screen is still on top. With no previous entry, nothing is stored,
    // but the pop still runs.
    controller.previousBackStackEntry?.savedStateHandle?.set("shopCategoryId", categoryId)
    controller.popBackStack()
}

private fun openDetail(controller: NavHostController, productId: String) {
    // The product id is handed to RouteBuilder, which builds the destination route.
    navigateRoute(controller, RouteBuilder.shopProductRoute(productId))
}
