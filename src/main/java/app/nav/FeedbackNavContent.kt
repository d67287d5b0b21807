/*
 * Shows the company screen for a destination and wires its two callbacks. Back goes through
 * navigateBackDefault with values read from the SdkHost, and contact pushes the feedback route.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.ui.company.CompanyScreen

/**
 * 意見回饋模組的導航內容配置。
 * 管理從企業介紹到意見回饋表單的導引。
 */
internal class FeedbackNavContent(
    private val sdk: SdkHost,
    private val controller: NavHostController
) {

    @Composable
    fun composeContent(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        CompanyScreen(
            container = sdk,
            onBack = { navigateToRoute(controller, sdk) },
            onContact = { navigateToFeedback(controller) }
        )
    }

    /**
     * Reads the app info and history store each time back is pressed, not once at composition, so
     * each press gets the values current at that moment.
     */
    private fun navigateToRoute(controller: NavHostController, sdk: SdkHost) {
        navigateBackDefault(
            controller = controller,
            info = sdk.cacheFetcher.getAppInfo(),
            history = sdk.cacheStore.getHistoryStore()
        )
    }

    private fun navigateToFeedback(controller: NavHostController) {
        // A bare route with no id segment, unlike RouteBuilder.feedbackRoute, which appends one.
        controller.navigate("feedback")
    }
}
