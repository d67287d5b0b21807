/*
 * Shows the banner detail screen for a back-stack entry, with its id argument and a back action
 * that pops the stack.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.banner.BannerDetailRoute

/**
 * Content for the route that carries an `id` argument.
 */
internal class ArgRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    fun content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No arguments bundle or no id key both give an empty string, never null.
        val id = entry.arguments?.getString("id") ?: ""
        BannerDetailRoute(
            id = id,
            onBack = remember(navController) {
                { navController.popBackStack() }
            },
        )
    }
}
