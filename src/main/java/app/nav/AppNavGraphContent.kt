/*
 * Passes a route and tab set through to the controller's navigateMountedTab.
 */
package app.nav

import androidx.navigation.NavHostController

internal fun navigateTabHelper(
    tabs: Set<*>,
    c: NavHostController,
    route: String,
) = c.navigateMountedTab(tabs, route)
