/*
 * Renders the task tab for a navigation back-stack entry and connects its screen to a
 * CheckInViewModel and to navigation. The current BrandStyle comes from a composition local and is
 * held in an updated State. The ViewModel's style lambda reads that State on each call, so it sees
 * the newest style. The ViewModel is keyed by the current node's path and is built by a factory
 * that passes in the shared SdkHost. The screen's callbacks go to ViewModel methods,
 * NavHostController routes, or QuaviFenController.open.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.locals.AppLocals
import app.model.BrandStyle
import app.quavifen.QuaviFenController
import app.nav.RouteBuilder
import app.ui.components.Tab
import app.ui.task.CheckInViewModel
import app.ui.components.TabScaffold
import app.ui.task.TaskListScreen

internal class StyledContentLambda(private val tabRoutes: Set<Tab>, private val navController: NavHostController, private val mountedTabs: Set<Tab>, private val sdkHost: SdkHost, private val quaviFen: QuaviFenController) {
  /**
   * Reads state.value at call time, so each call returns the style current at that moment rather
   * than one captured earlier.
   */
  private fun readStyleValue(state: androidx.compose.runtime.State<BrandStyle>): BrandStyle {
    return state.value
  }

  @androidx.compose.runtime.Composable
  fun AnimatedContentScope.RenderStyled(entry: NavBackStackEntry) {
      val brandStyleLocal = AppLocals.brandStyle
      // rememberUpdatedState keeps one State object across recompositions and replaces its value
      // each time. The lambda handed to the ViewModel, built only once, therefore still reads the
      // latest BrandStyle.
      val state = androidx.compose.runtime.rememberUpdatedState(brandStyleLocal.current)

      // Resolve which module screen state this is
      val currentNode = brandStyleLocal.current.findCurrentNode()
      // This is null when findCurrentNode finds nothing, and viewModel then resolves the instance
      // with a null key.
      val currentPath = currentNode?.path

      // Give each module path its own ViewModel instance
      // Provide stable route key to disambiguate ViewModel per route
      val vmOwner = androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner.current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

      // Inject SdkHost when creating CheckInViewModel
      val vm: CheckInViewModel = androidx.lifecycle.viewmodel.compose.viewModel(key = currentPath, viewModelStoreOwner = vmOwner, factory = object : ViewModelProvider.Factory { override fun <T : ViewModel> create(modelClass: Class<T>, extras: androidx.lifecycle.viewmodel.CreationExtras): T {
          // The factory ignores modelClass and always builds a CheckInViewModel, so the cast
          // depends on this call requesting that type.
          @Suppress("UNCHECKED_CAST")
          return CheckInViewModel(sdkHost, { getStyleFromState(state) }) as T
        } }, extras = if (vmOwner is HasDefaultViewModelProviderFactory) {
          vmOwner.defaultViewModelCreationExtras
        } else {
          CreationExtras.Empty
        })
      // Tab.Task is the selected tab, and tab switches go through navigateMountedTab with the
      // mounted tab set.
      TabScaffold(Tab.Task, onSelectTab = { tab ->
          navController.navigateMountedTab(mountedTabs, tab.route)
        }, onOpenHouseAd = { item ->
          navController.navigateToEvent(item, mountedTabs)
        }) {
          // Realtime updates and onResume both trigger resyncPages.
          app.ui.components.RealtimeRefresh(refresh = { vm.resyncPages() })
          val uiState = vm.uiState
          // onBack is null when Task is one of the tab routes; otherwise it navigates back using
          // the cached style and session feature set. onPlayReward and onOpenWallet both call
          // quaviFen.open.
          TaskListScreen(state = uiState, onLoadMore = vm::refreshAvailability, onRefresh = vm::startSyncing, onOpenTask = { task -> navController.navigateToRoute(RouteBuilder.taskRoute(task.id)) }, onOpenEnrollments = { navController.navigate("enrollments") }, onRetry = vm::startLoading, onOpenSignIn = { navController.navigate("signIn") }, onSign = vm::signIn, onOpenReading = { navigateTabHelper(mountedTabs, navController, "reading") }, onOpenInvite = { navController.navigate("invite") }, onPlayReward = quaviFen::open, onConsumeMessage = vm::clearMessage, onResume = vm::resyncPages, onOpenWallet = quaviFen::open, onSearch = { navController.navigate("task-search") }, onOpenCoupon = { navController.navigate("coupons") }, onTypeSelected = vm::selectCategory, onBack = if (tabRoutes.contains(Tab.Task)) null else { { navController.navigateBackDefault(sdkHost.styleCache.style, sdkHost.sessionState.featureSet) } }, onOpenRecords = { navController.navigate("wallet") })
    }
  }

  /**
   * Called from the factory lambda each time the ViewModel asks for a style.
   */
  private fun getStyleFromState(state: androidx.compose.runtime.State<BrandStyle>): BrandStyle {
    return readStyleValue(state)
  }
}
