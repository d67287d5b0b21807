/*
 * Renders the group route by creating a FamilyViewModel keyed on the current style node's path and
 * wiring every FamilyScreen callback to it or to navigation. The inline factory reads the brand
 * style through rememberUpdatedState, so a new model is built with the style current at creation
 * time. A realtime refresh hook and the screen's own refresh both reload data through
 * loadFamilyData. Callbacks are remembered per model instance, so they keep their identity across
 * recompositions until a different model is returned. Navigation helpers sit in the companion and
 * receive the controller as a parameter.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.locals.LocalBrandStyle
import app.nav.RouteBuilder
import app.ui.components.RealtimeRefresh
import app.model.FamilyMemberRow
import app.ui.family.FamilyScreen
import app.ui.family.FamilyViewModel
import app.ui.family.loadFamilyData

/**
 * 群组页路由内容：按当前样式创建 [FamilyViewModel]，并把它的操作接到 [FamilyScreen]。
 */
class StyledComposableContent(private val controller: NavHostController, private val sdk: SdkHost) {

    /**
     * Stateless helpers shared by the remembered lambdas; they capture nothing from the instance.
     */
    companion object {
        /**
         * Passes the SDK's network cache fetcher and storage cache store to the file-private
         * navigateBackDefault, which takes their style and featureSet and forwards them to the
         * two-argument overload.
         */
        private fun openSession(controller: NavHostController, sdk: SdkHost) {
            controller.navigateBackDefault(
                cacheFetcher = sdk.network.cacheFetcher,
                cacheStore = sdk.storage.cacheStore,
            )
        }

        /** 刷新群组数据。 */
        private fun refreshState(viewModel: FamilyViewModel) {
            // Called by the realtime refresh hook; onRefresh binds loadFamilyData directly, so
            // both paths reload the same way.
            viewModel.loadFamilyData()
        }

        private fun navigateToMember(controller: NavHostController, member: FamilyMemberRow) {
            // Only the row's memberId goes into the route; other row fields are not passed along.
            controller.navigateTo(RouteBuilder.familyMemberRoute(member.memberId))
        }
    }

    /**
     * scope and entry are not read in this body; the model comes from the composition's current
     * ViewModelStoreOwner.
     */
    @Composable
    fun StyledContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The delegate is read inside create, so the factory picks up the style at the moment a
        // model is actually built.
        val activeStyle by rememberUpdatedState(LocalBrandStyle.current)
        // When findCurrentNode returns null the key is null and viewModel falls back to its
        // default class-based key.
        val routePath = LocalBrandStyle.current.findCurrentNode()?.path
        // The factory runs only when no model exists under this key, so a style change alone does
        // not rebuild an existing model; a new routePath yields a separate instance.
        val familyViewModel: FamilyViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    // modelClass is ignored; the unchecked cast relies on this call site
                    // requesting FamilyViewModel.
                    return FamilyViewModel(sdk, activeStyle) as T
                }
            },
            key = routePath,
        )

        // Remembering on the model hands RealtimeRefresh a stable lambda that always reloads the
        // model currently in use.
        RealtimeRefresh(remember(familyViewModel) { { refreshState(familyViewModel) } })

        // All view-model callbacks share the familyViewModel key, so a key change rebinds them
        // together, while the session and member navigation lambdas depend only on controller and
        // sdk.
        FamilyScreen(
            state = familyViewModel.state,
            onCreateNameChange = remember(familyViewModel) { familyViewModel::updateCreateGroupName },
            onOpenCreateSheet = remember(familyViewModel) { familyViewModel::openCreateSheet },
            onDismissCreateSheet = remember(familyViewModel) { familyViewModel::dismissCreateSheet },
            onSubmitCreate = remember(familyViewModel) { familyViewModel::createGroup },
            onInvitationChange = remember(familyViewModel) { familyViewModel::updateInviteCode },
            onOpenJoinSheet = remember(familyViewModel) { familyViewModel::openJoinSheet },
            onDismissJoinSheet = remember(familyViewModel) { familyViewModel::dismissJoinSheet },
            onPeek = remember(familyViewModel) { familyViewModel::peek },
            onSubmitJoin = remember(familyViewModel) { familyViewModel::joinGroup },
            onOpenInviteSheet = remember(familyViewModel) { familyViewModel::openInviteSheet },
            onDismissInviteSheet = remember(familyViewModel) { familyViewModel::dismissInviteSheet },
            onRequestExtract = remember(familyViewModel) { familyViewModel::requestExtract },
            onDismissExtractConfirm = remember(familyViewModel) { familyViewModel::dismissExtractConfirm },
            onExtractAmountChange = remember(familyViewModel) { familyViewModel::updateExtractAmount },
            onFillExtractMax = remember(familyViewModel) { familyViewModel::fillExtractMax },
            onExtract = remember(familyViewModel) { familyViewModel::extract },
            onRequestDissolve = remember(familyViewModel) { familyViewModel::requestDissolve },
            onDismissDissolveConfirm = remember(familyViewModel) { familyViewModel::dismissDissolveConfirm },
            onDissolve = remember(familyViewModel) { familyViewModel::dissolveGroup },
            onRequestLeave = remember(familyViewModel) { familyViewModel::requestLeave },
            onDismissLeaveConfirm = remember(familyViewModel) { familyViewModel::dismissLeaveConfirm },
            onLeave = remember(familyViewModel) { familyViewModel::leaveGroup },
            onConsumeMessage = remember(familyViewModel) { familyViewModel::consumeMessage },
            onOpenMySession = remember(controller, sdk) { { openSession(controller, sdk) } },
            onRefresh = remember(familyViewModel) { familyViewModel::loadFamilyData },
            onLoadMoreMembers = remember(familyViewModel) { familyViewModel::loadMoreMembers },
            onLoadMoreFunds = remember(familyViewModel) { familyViewModel::loadMoreFunds },
            onMemberClick = remember(controller) { { member: FamilyMemberRow -> navigateToMember(controller, member) } },
        )
    }
}

/** The default back navigation, read from the style cache and the session's feature flags. */
private fun NavHostController.navigateBackDefault(cacheFetcher: app.invite2.StyleCache, cacheStore: app.invite2.SessionState) =
    navigateBackDefault(cacheFetcher.style, cacheStore.featureSet)
