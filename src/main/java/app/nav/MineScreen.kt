/*
 * Connects the bind-phone view model to a navigation destination: the composable reads the model's
 * state and passes it, together with the model's handlers, into bindPhoneScreen. Back tries to pop
 * the stack and otherwise calls navigateMountedTab with "mine", while the login action navigates
 * to "wechatLogin".
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.account.bind.BindPhoneViewModel
import app.account.bind.bindPhoneScreen
import app.bootstrap.SdkHost

/**
 * Nav destination showing the bind-phone screen.
 */
class MineScreen(
    private val controller: NavHostController,
    private val set: Set<*>,
    private val sdk: SdkHost
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel caches the model in the current ViewModelStoreOwner, so the factory only
        // builds it when none exists yet and recompositions reuse the same instance and its state.
        val vm: BindPhoneViewModel = viewModel(factory = PhoneBindViewModelFactory(sdk))
        val s = vm.state
        bindPhoneScreen(
            state = s,
            onPhoneChange = vm::onPhoneChange,
            onSmsChange = vm::onSmsChange,
            onSendSms = vm::sendSms,
            onBindPhone = vm::bindPhone,
            onDismissSuccess = vm::dismissSuccess,
            onConsumeMessage = vm::consumeMessage,
            onBack = { popBackOrNavigateToMine(controller, set) },
            onNavigateToLogin = { navigateToWechatLogin(controller) },
        )
    }

    companion object {
        // Falls back to the mine tab when there is nothing to pop.
        private fun popBackOrNavigateToMine(controller: NavHostController, set: Set<*>) {
            if (!controller.popBackStack()) {
                navigateMountedTab(controller, set, "mine")
            }
        }

        private fun navigateToWechatLogin(controller: NavHostController) {
            controller.navigate("wechatLogin")
        }
    }
}
