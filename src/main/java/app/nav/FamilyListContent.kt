/*
 * Builds the composable destination for one family member. The "id" argument, or an empty string
 * when it is missing, is passed through FamilyViewModelFactory into a FamilyMemberDetailViewModel.
 * Realtime pushes and the refresh action both call refresh on that model, and load-more goes to
 * the same model. On back, navigateBackOrFallback gets the controller, the "family" route, a fresh
 * cache fetch and a cache snapshot, all read when back is pressed.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.components.RealtimeRefresh
import app.ui.family.FamilyMemberDetailContent
import app.ui.family.FamilyMemberDetailViewModel

/**
 * Destination content for a single family member, identified by the "id" argument.
 */
internal fun familyListScreen(
    controller: NavHostController,
    sdk: SdkHost,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val memberId = entry.arguments?.getString("id").orEmpty()
    val vm: FamilyMemberDetailViewModel = viewModel(
        factory = FamilyViewModelFactory(sdk, memberId),
    )
    RealtimeRefresh(onPush = { vm.refresh() })
    FamilyMemberDetailContent(
        state = vm.uiState,
        onBack = { navigateToFamily(controller, sdk) },
        onRefresh = vm::refresh,
        onLoadMore = vm::loadMore,
    )
}

// Goes back, falling back to the family route.
private fun navigateToFamily(controller: NavHostController, sdk: SdkHost) =
    navigateBackOrFallback(
        controller,
        "family",
        sdk.cacheFetcher.fetch(),
        sdk.cacheStore.snapshot(),
    )

/**
 * Ignores modelClass and extras and builds the member view model from the SdkHost and the member
 * id captured at construction.
 */
internal class FamilyViewModelFactory(
    private val sdk: SdkHost,
    private val memberId: String,
) : ViewModelProvider.Factory {
    // The unchecked cast assumes FamilyMemberDetailViewModel was requested, as at the call site
    // above.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T = FamilyMemberDetailViewModel(sdk, memberId) as T
}

/**
 * Forwards onPush unchanged to the component of the same name, called by its full path.
 */
@Composable
private fun RealtimeRefresh(onPush: () -> Unit) = app.ui.components.RealtimeRefresh(onPush)
