package app.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import app.quavifen.QuaviFenController
import app.ui.components.AppMessageState
import app.ui.discover.FeedViewModel

/** The home tab's content: the discover feed with its callbacks bound to routes (AppNavContent). */
@Composable
internal fun HomeEntry(
    viewModel: FeedViewModel,
    quaviFen: QuaviFenController,
    navController: NavHostController,
    tabRoutes: Set<String>,
    scope: AnimatedContentScope,
    context: Context,
    message: AppMessageState,
) {
    AppNavContent(viewModel, quaviFen, navController, tabRoutes, scope, context, message).Content()
}
