/*
 * Connects the discover screen's callbacks to navigation on a NavHostController. Content starts a
 * realtime refresh that asks the view model to load when idle, then hands the view model's UI
 * state and a set of lambdas to discoverScreenContent. Each lambda does one of three things: it
 * navigates to a fixed route string, it builds a route from an id, or it opens a tab through
 * navigateTabHelper with the shared pendingTabHint set. Banner taps go to handleBanner, which
 * dispatches on the banner's link type.
 */
package app.nav

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.model.DiscoveryBanner
import app.quavifen.QuaviFenController
import app.routes.AppRoutes
import app.ui.components.AppMessageState
import app.ui.components.RealtimeRefresh
import app.ui.discover.FeedViewModel
import app.ui.discover.discoverScreenContent

internal class AppNavContent(
    private val viewModel: FeedViewModel,
    private val quaviFenController: QuaviFenController,
    private val controller: NavHostController,
    private val pendingTabHint: Set<String>,
    private val scope: AnimatedContentScope,
    private val context: Context,
    private val messageState: AppMessageState
) {
    @Composable
    fun Content() {
        RealtimeRefresh { viewModel.loadIfIdle() }
        // Keyed remember keeps the same wrapper across recompositions and builds a new one only
        // when a different controller or view model instance is passed in.
        val reward = remember(quaviFenController) { OpenRef(quaviFenController) }
        val memberLevel = remember(viewModel) { ConfigChangedRef(viewModel) }

        discoverScreenContent(
            uiState = viewModel.uiState,
            refresh = remember(viewModel) { RefreshRef(viewModel) },
            openWallet = { controller.navigate("wallet") },
            openWalletTx = { controller.navigate("walletTx") },
            openScan = { controller.navigate("scan") },
            openMessages = { controller.navigate("messages") },
            openReading = { controller.openReading(it) },
            openReadingTab = { controller.openReadingTab(pendingTabHint) },
            openTasksTab = { controller.openTasksTab(pendingTabHint) },
            openTask = { controller.navigateToRoute(RouteBuilder.taskRoute(it)) },
            openSignIn = { controller.navigateToSignIn() },
            openInvite = { controller.navigateToInvite() },
            openShop = { controller.openShop(pendingTabHint) },
            openProduct = { controller.openProduct(it) },
            consumeMessage = remember(viewModel) { ConsumeMessageRef(viewModel) },
            silentRefresh = remember(viewModel) { SilentRefreshRef(viewModel) },
            openOrder = { controller.openItem(it) },
            openEditProfile = { controller.navigateToProfileEdit() },
            openFamily = { controller.navigateToFamily() },
            openEnrollment = { controller.openCategory(it) },
            onBurstAction = reward,
            onVip = memberLevel,
            openMessage = { controller.openMessage(it) },
            openBanner = { banner -> controller.handleBanner(scope, messageState, context, pendingTabHint, banner) }
        )
    }
}

private fun NavHostController.navigateToSignIn() {
    navigate("signIn")
}

private fun NavHostController.navigateToInvite() {
    navigate("invite")
}

/**
 * The three tab openers differ only in the tab name they pass, along with the hint set and this
 * controller.
 */
private fun NavHostController.openShop(hint: Set<String>) {
    navigateTabHelper(hint, this, "shop")
}

private fun NavHostController.openTasksTab(hint: Set<String>) {
    navigateTabHelper(hint, this, "tasks")
}

private fun NavHostController.openReadingTab(hint: Set<String>) {
    navigateTabHelper(hint, this, "reading")
}

/**
 * Id-based openers build the route through AppRoutes and use navigateToRoute rather than a plain
 * navigate call.
 */
private fun NavHostController.openReading(id: String) {
    navigateToRoute(AppRoutes.readingRoute(id))
}

private fun NavHostController.openProduct(id: String) {
    navigateToRoute(AppRoutes.shopProductRoute(id))
}

private fun NavHostController.openItem(id: String) {
    navigateToRoute(AppRoutes.shopOrderRoute(id))
}

private fun NavHostController.navigateToProfileEdit() {
    navigate("profileEdit")
}

private fun NavHostController.navigateToFamily() {
    navigate("family")
}

private fun NavHostController.openCategory(id: String) {
    navigateToRoute(AppRoutes.enrollmentRoute(id))
}

private fun NavHostController.openMessage(id: String) {
    navigateToRoute(AppRoutes.messageRoute(id))
}

/**
 * An unrecognised linkType or page falls through every branch, so nothing happens. PRODUCT,
 * READING and MESSAGE banners with a null targetId also do nothing.
 */
private fun NavHostController.handleBanner(
    scope: AnimatedContentScope,
    messageState: AppMessageState,
    context: Context,
    pendingTabHint: Set<String>,
    banner: DiscoveryBanner
) {
    when (banner.linkType) {
        "EXTERNAL" -> {
            // A null externalUrl is replaced with an empty string before parsing, so Uri.parse is
            // never given null.
            val uri = Uri.parse(banner.externalUrl.orEmpty())
            // Only http(s) links with a non-blank host are opened externally
            if (uri.scheme in listOf("http", "https") && uri.host.orEmpty().isNotBlank()) {
                // Starting the activity can throw, for example when no app handles the view
                // intent. runCatching turns that into a message instead of a crash.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    .onFailure { messageState.show("\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u94fe\u63a5") }
            } else {
                // This message differs from the launch-failure message above. It is shown when the
                // link is rejected before any launch is tried.
                messageState.show("\u94fe\u63a5\u4e0d\u53ef\u7528")
            }
        }
        "PAGE" -> when (banner.page) {
            "messages" -> navigate("messages")
            "shop" -> openShop(pendingTabHint)
            "tasks" -> openTasksTab(pendingTabHint)
            "reading" -> openReadingTab(pendingTabHint)
            "family" -> navigate("family")
            "invite" -> navigate("invite")
            "wallet" -> navigate("wallet")
            "sign_in" -> navigate("signIn")
        }
        "PRODUCT" -> banner.targetId?.let { openProduct(it) }
        "READING" -> banner.targetId?.let { openReading(it) }
        "MESSAGE" -> banner.targetId?.let { openMessage(it) }
        "DETAIL" -> navigateToRoute(AppRoutes.bannerRoute(banner.id))
    }
}
