package app.nav

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import app.model.BrandStyle
import app.model.FeatureFlags
import app.ui.components.HouseAdItem
import app.ui.components.NavTarget
import app.ui.components.Tab
import app.ui.components.filterVisibleTabs

/**
 * 返回上一页；栈里已没有上一页时，清空栈并进入 [fallbackRoute]。
 */
fun NavHostController.navigateBackOrFallback(fallbackRoute: String, style: BrandStyle, flags: FeatureFlags) {
    if (previousBackStackEntry != null && popBackStack()) return
    navigate(fallbackRoute) { popUpTo(graph.id) { inclusive = true } }
}

/**
 * 返回上一页；没有上一页时回到第一个可见的标签（品牌风格的 tabs 按功能开关过滤），都没有时回首页。
 */
fun NavHostController.navigateBackDefault(style: BrandStyle, flags: FeatureFlags) =
    navigateBackOrFallback(style.filterVisibleTabs(flags).firstOrNull()?.tab?.route ?: "home", style, flags)

/**
 * 路由是已挂载的底部标签时按标签切换（保留并恢复各标签的状态）；否则作为普通页面打开。
 * [tabs] 里可以是 [Tab]，也可以是标签的路由字符串。
 */
fun NavHostController.navigateMountedTab(tabs: Set<*>, route: String) {
    val mounted = tabs.any { it == route || (it as? Tab)?.route == route }
    if (!mounted) {
        navigate(route)
        return
    }
    navigate(route) {
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** 自营推广位的点击去向。 */
fun NavHostController.navigateToEvent(item: HouseAdItem, tabs: Set<*>) =
    when (item.target) {
        NavTarget.Invite -> navigate("invite")
        NavTarget.SignIn -> navigate("signIn")
        NavTarget.Tasks -> navigateMountedTab(tabs, "tasks")
    }

/** 打开一个页面；已在栈顶时不再叠一层。 */
fun NavHostController.navigateToRoute(route: String, builder: NavOptionsBuilder.() -> Unit = {}) =
    navigate(route) {
        launchSingleTop = true
        builder()
    }
