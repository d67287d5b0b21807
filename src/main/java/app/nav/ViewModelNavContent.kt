/*
 * Hosts the new-user reward screen by getting a NewUserRewardViewModel, reading its current state
 * and passing it to NewUserRewardScreen. Screen actions either call view-model methods or
 * navigate. Closing after success pops the back stack, while back goes through navigateBackDefault
 * with the brand style and feature flags from the SdkHost. File-private extensions at the bottom
 * map the cache names onto those SdkHost properties.
 */
package app.nav

import app.invite2.SessionState
import app.invite2.StyleCache
import app.model.BrandStyle
import app.model.FeatureFlags
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.invite.NewUserRewardScreen
import app.invite.NewUserRewardViewModel

/**
 * 視圖內容配置類。
 * 負責定義特定路由（如邀請碼領取）下的 ViewModel 創建、狀態提取與 UI 渲染。
 */
class ViewModelNavContent(
    private val controller: NavHostController,
    private val sdk: SdkHost
) {

    /**
     * Every callback is a method reference or a lambda over controller and sdk, so the screen
     * itself never touches navigation.
     */
    @Composable
    fun composeContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // 1. ViewModel 注入
        // 以 initializer 建立 NewUserRewardViewModel，作用域為目前的 ViewModelStoreOwner
        val vm: NewUserRewardViewModel = viewModel { NewUserRewardViewModel(sdk) }
        
        // 2. 狀態讀取
        // 取得 ViewModel 目前的狀態物件，交由畫面渲染
        val state = vm.value
        
        // 3. UI 掛載
        // 將解耦後的狀態數據與 Action 回調傳遞至具體的 NewUserRewardScreen
        NewUserRewardScreen(
            state = state,
            onCodeChange = vm::updateCode,
            onRequestClaim = vm::requestClaim,
            onDismissConfirm = vm::dismissConfirm,
            onClaim = vm::claim,
            onConsumeMessage = vm::dismissMessage,
            onCloseSuccess = { navigateBack(controller) },
            onBack = { navigateToRoute(controller, sdk) },
            onRetry = vm::startLoading
        )
    }

    companion object {
        /**
         * 返回導航。
         */
        private fun navigateBack(controller: NavHostController) {
            // Removes only the top entry and ignores the Boolean result, so nothing happens when
            // there is nothing to pop.
            controller.popBackStack()
        }

        /**
         * 定向路由回溯。
         */
        private fun navigateToRoute(controller: NavHostController, sdk: SdkHost) {
            // info is a BrandStyle, because cacheFetcher resolves to styleCache and getAppInfo
            // resolves to its style.
            val info = sdk.cacheFetcher.getAppInfo()
            val history = sdk.cacheStore.getHistoryStore()
            navigateBackDefault(controller, info = info, history = history)
        }
    }
}

// The cache names this route was written against: the brand style and the feature flags on SdkHost.
private val SdkHost.cacheStore get() = sessionState
private val SdkHost.cacheFetcher get() = styleCache
private fun StyleCache.getAppInfo() = style
private fun SessionState.getHistoryStore() = featureSet
/**
 * The call has a NavHostController receiver, so it resolves to that extension instead of recursing
 * into this top-level function.
 */
private fun navigateBackDefault(controller: NavHostController, info: BrandStyle, history: FeatureFlags) = controller.navigateBackDefault(info, history)
