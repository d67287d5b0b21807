/*
 * Hosts the article detail route. It builds an ArticleViewModel for the route's id, binds the
 * screen's callbacks to that view model and to the nav controller, and runs back navigation
 * through the view model before leaving.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.article.ArticleScreen
import app.article.ArticleViewModel
import app.bootstrap.SdkHost

/**
 * 文章详情页，按路由参数 "id" 打开。离开前先走一次阅读收尾（插屏广告），再返回。
 */
internal class ArticleDestination(
    private val controller: NavHostController,
    private val sdk: SdkHost,
    private val tabs: Set<*>,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing "id" argument becomes the empty string, which is still passed to the view
        // model.
        val id = entry.arguments?.getString("id").orEmpty()
        // The host view is handed to showAd when the screen asks for its native ad.
        val host = LocalView.current as ViewGroup
        // key = id gives a different article id under the same owner its own view model, instead
        // of one built for another article.
        val vm: ArticleViewModel = viewModel(
            key = id,
            factory = object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds ArticleViewModel, which is why
                // the cast is unchecked.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                    ArticleViewModel(sdk, id) as T
            },
        )
        // onBack navigates only inside vm.finishThen's callback. House-ad routes go through
        // navigateMountedTab, so a mounted tab route switches tabs. Related articles use
        // navigateToRoute, which is single-top.
        ArticleScreen(
            state = vm.uiState,
            onBack = { vm.finishThen { controller.navigateBackDefault(sdk.styleCache.style, sdk.sessionState.featureSet) } },
            onRetry = vm::load,
            onClaimReadReward = vm::claimReward,
            onShowNative = { vm.showAd(host) },
            onOpenHouseAd = { route -> controller.navigateMountedTab(tabs, route) },
            onToggleLike = vm::toggleSubscription,
            onConsumeMessage = vm::clearMessage,
            onOpenArticle = { next -> controller.navigateToRoute(RouteBuilder.articleRoute(next)) },
        )
    }
}
