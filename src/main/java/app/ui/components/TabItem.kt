/*
 * Lists the bottom navigation tabs in order, each with a lookup key, a display label, a navigation
 * route and selected and unselected icons.
 */
package app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(
	val tab: Tab,
	val label: String,
)

/** Bottom tabs: key as in BrandStyle.tabs, label, nav route and icons. */
enum class Tab(val key: String, val label: String, val route: String, val selectedIcon: ImageVector, val unselectedIcon: ImageVector) {
	/**
	 * The route usually equals the key, but Task uses "tasks".
	 */
	Home("home", "首页", "home", AppIcons.CompassActive, AppIcons.Compass),
	Reading("reading", "阅读", "reading", AppIcons.BookActive, AppIcons.Book),
	Task("task", "任务", "tasks", AppIcons.ChecklistActive, AppIcons.Checklist),
	Shop("shop", "商城", "shop", AppIcons.BagActive, AppIcons.Bag),
	Mine("mine", "我的", "mine", AppIcons.PersonActive, AppIcons.Person);

	companion object {
		/**
		 * Returns the entries in declaration order.
		 */
		fun all(): List<Tab> = entries
	}
}
