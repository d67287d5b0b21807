/*
 * Renders the message detail destination for one back-stack entry. It reads the entry's "id"
 * argument and wires the back action to the default back navigation, which it builds from the
 * SDK's cached values.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bootstrap.SdkHost
import app.feed.MessageDetailRoute

class ArgumentScreenContent(private val controller: NavHostController, private val sdk: SdkHost) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing arguments bundle or a missing "id" key becomes an empty string, so
        // MessageDetailRoute always receives a non-null id.
        val taskId = entry.arguments?.getString("id").orEmpty()
        MessageDetailRoute(
            messageId = taskId,
            onBack = { navigateToHomeFromGraph(controller, sdk) }
        )
    }

    private companion object {
        private fun navigateToHomeFromGraph(controller: NavHostController, sdk: SdkHost) {
            controller.navigateBackDefault(sdk.cacheFetcher.latest(), sdk.cacheStore.stored())
        }
    }
}
