/*
 * Shows the reward video screen for one navigation destination. It passes the QuaviFen controller
 * to rewardVideoScreen and gives the screen a callback that writes into the nullable string state
 * held by the caller. Going back uses the default back navigation with the SDK's current style and
 * feature set.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.quavifen.QuaviFenController
import app.ui.task.rewardVideoScreen
import app.ui.task.setStateValue

internal class SearchRoute(
    private val quaviFen: QuaviFenController,
    private val controller: NavHostController,
    private val sdk: SdkHost,
    private val state: MutableState<String?>,
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) =
        Content(animatedContentScope, entry)

    @Composable
    private fun Content(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        rewardVideoScreen(
            quaviFen = quaviFen,
            setStateDispatch = { setStateValue(state, it) },
            onNavigateBack = {
                controller.navigateBackDefault(sdk.styleCache.style, sdk.sessionState.featureSet)
            },
        )
    }
}
