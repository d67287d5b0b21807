/*
 * Shows the profile edit screen for one navigation destination. It gets a ProfileViewModel from
 * the store of the "home" back-stack entry and passes that view model's state and handler methods
 * to ProfileEditContent. The bind phone, bind wechat and identity callbacks navigate to fixed
 * routes. The settings action first clears the view model's pending data, then navigates back
 * using tabs and options read from the SDK caches.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.invite2.SessionState
import app.invite2.StyleCache
import profile.ProfileEditContent
import profile.ProfileViewModel

class BindNavDestination(
    private val controller: NavHostController,
    private val sdk: SdkHost,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The view model is scoped to the "home" entry so it is shared with that screen
        val ownerEntry = remember(entry) { controller.getBackStackEntry("home") }
        // The factory runs only when the home entry's store has no ProfileViewModel yet; after
        // that, every caller gets the same instance back.
        val viewModel: ProfileViewModel = viewModel(
            viewModelStoreOwner = ownerEntry,
            factory = ProfileViewModelFactory(sdk)
        )

        val viewState = viewModel.state

        ProfileEditContent(
            state = viewState,
            onNicknameChange = viewModel::onNicknameChange,
            onSaveNickname = viewModel::saveNickname,
            onAvatarPicked = viewModel::uploadAvatar,
            onAvatarPickFailed = viewModel::onAvatarPickFailed,
            onOpenBindPhone = { navigateToBindPhone(controller) },
            onOpenBindWechat = { navigateToBindWechat(controller) },
            onOpenIdentity = { navigateToIdentity(controller) },
            onConsumeMessage = viewModel::consumeMessage,
            onAction = { handleSettingsAction(viewModel, controller, sdk) },
            onTabSelect = viewModel::silentRefresh,
            onRetryProfile = viewModel::load,
            onResetAvatar = viewModel::resetAvatar
        )
    }

    private companion object {
        private fun navigateToBindPhone(controller: NavHostController) {
            controller.navigate("bindPhone")
        }

        private fun navigateToBindWechat(controller: NavHostController) {
            controller.navigate("bindWechat")
        }

        private fun navigateToIdentity(controller: NavHostController) {
            controller.navigate("identity")
        }

        private fun handleSettingsAction(
            viewModel: ProfileViewModel,
            controller: NavHostController,
            sdk: SdkHost
        ) {
            // Cleared before navigating, because the home screen keeps sharing this view model
            // after the back step.
            viewModel.clearPending()
            // Tabs come from the style cache and options from the session feature set, through the
            // extensions below.
            controller.navigateBackDefault(
                tabs = sdk.getCacheFetcher().getTabs(),
                navOptions = sdk.getCacheStore().getNavOptions()
            )
        }
    }
}

// The brand style and the feature flags under the names the back navigation reads them by.
private fun StyleCache.getTabs() = style
private fun SessionState.getNavOptions() = featureSet
