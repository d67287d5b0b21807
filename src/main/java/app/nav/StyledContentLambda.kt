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
import app.ui.task.renderTaskListScreen

/**
 * Renders the task list screen for a navigation entry and routes its callbacks to navigation, the
 * view model or the reward box.
 */
internal class StyledContentLambda(private val tabRoutes: Set<Tab>, private val navController: NavHostController, private val mountedTabs: Set<Tab>, private val sdkHost: SdkHost, private val quaviFen: QuaviFenController) {
  private fun readStyleValue(state: androidx.compose.runtime.State<BrandStyle>): BrandStyle {
    return state.value
  }

  @androidx.compose.runtime.Composable
  fun AnimatedContentScope.RenderStyled(entry: NavBackStackEntry) {
      val sdkLocal = AppLocals.sdk()
      // rememberUpdatedState keeps one State object across recompositions and only updates its
      // value, so the factory's style getter reads the latest value.
      val state = androidx.compose.runtime.rememberUpdatedState(sdkLocal.current)

      // Resolve which module screen state this is
      val currentNode = sdkLocal.current.findCurrentNode()
      // Null when no node is found; the key is then null and those screens share one default-keyed
      // instance.
      val currentPath = currentNode?.path

      // Give each module path its own ViewModel instance
      // Provide stable route key to disambiguate ViewModel per route
      val vmOwner = androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner.current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

      // Inject SdkHost when creating CheckInViewModel
      val vm: CheckInViewModel = androidx.lifecycle.viewmodel.compose.viewModel(key = currentPath, viewModelStoreOwner = vmOwner, factory = object : ViewModelProvider.Factory { override fun <T : ViewModel> create(modelClass: Class<T>, extras: androidx.lifecycle.viewmodel.CreationExtras): T {
          @Suppress("UNCHECKED_CAST")
          return CheckInViewModel(sdkHost, { getStyleFromState(state) }) as T
        } }, extras = if (vmOwner is HasDefaultViewModelProviderFactory) {
          vmOwner.defaultViewModelCreationExtras
        } else {
          CreationExtras.Empty
        })
      moduleTabHost(currentTab = Tab.Task, tabRoutes, onSelect = { tab ->
          navigateMountedTab(navController, mountedTabs, tabRoute(tab))
        }, onOpenEvent = { eventId ->
          navigateToEvent(navController, eventId, mountedTabs)
        }) {
          app.ui.components.RealtimeRefresh(onRefresh = { vm.claimReward() })
          val uiState = vm.uiState
          // Profile click is null when Task is in tabRoutes; otherwise both cache values are read
          // at click time.
          renderTaskListScreen(uiState = uiState, onProfileClick = if (tabRoutes.contains(Tab.Task)) null else { { navController.navigateBackDefault(fetchedValue = sdkHost.cacheFetcher.fetch(), storedValue = sdkHost.cacheStore.read()) } }, onRefresh = vm::refresh, onSelectType = vm::selectType, onRetry = vm::refresh, onQuaviFenClick = quaviFen::open, onNotificationClick = quaviFen::open, onSignIn = vm::sign, onErrorClick = vm::consumeMessage, onLaunchRewards = vm::startLoading, onTaskClick = { id -> navController.navigateToRoute(RouteBuilder.taskRoute(id)) }, onLaunchActivities = { navController.navigate("enrollments") }, onLaunchMilestones = { vm.startLoading() }, onLaunchSignIn = { navController.navigate("signIn") }, onRecommendedCardClick = { navigateTabHelper(mountedTabs, navController, "reading") }, onRecommendedFeedClick = { navController.navigate("invite") }, onSearchClick = { navController.navigate("task-search") }, onCouponsClick = { navController.navigate("coupons") }, onEnrollmentClick = { id -> navController.navigateToRoute(RouteBuilder.enrollmentRoute(id)) }, onWalletClick = { navController.navigate("wallet") })
    }
  }

  private fun getStyleFromState(state: androidx.compose.runtime.State<BrandStyle>): BrandStyle {
    return readStyleValue(state)
  }
}
