package app.nav

import androidx.navigation.NavHostController
import app.ui.components.Tab

/**
 * Argument order differs from navigateMountedTab: tabs first, then controller, then route.
 */
internal fun navigateTabHelper(
    tabs: Set<Tab>,
    c: NavHostController,
    route: String,
) = c.navigateMountedTab(tabs, route)
