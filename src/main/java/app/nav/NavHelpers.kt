/*
 * Wraps NavHostController in a few rules: back navigation that falls back to a route or to the
 * first visible tab, tab switching that saves and restores tab state, single-top page opening, and
 * house-ad targets. The rest of the file forwards the many call forms that screens use to these
 * helpers. For style and flags, those forwarders pick the first non-null argument, or else
 * BrandStyle.DEFAULT and FeatureFlags.EMPTY.
 */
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
    // Back succeeds only when an entry exists below and the pop actually happens. If popBackStack
    // returns false, the fallback runs too.
    if (previousBackStackEntry != null && popBackStack()) return
    // popUpTo(graph.id) with inclusive clears the whole stack, leaving the fallback as its only
    // entry.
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
    // tabs may mix Tab objects and route strings. A string equal to the route, or a Tab with that
    // route, counts as mounted.
    val mounted = tabs.any { it == route || (it as? Tab)?.route == route }
    if (!mounted) {
        // A route that is not a tab opens as a plain page, stacked on the current one.
        navigate(route)
        return
    }
    navigate(route) {
        // Entries above "home" are popped, and their state is saved under the tab being left.
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        // Together with launchSingleTop, this avoids a duplicate on top and brings back the target
        // tab's saved stack, if it has one.
        restoreState = true
    }
}

/** 自营推广位的点击去向。 */
fun NavHostController.navigateToEvent(item: HouseAdItem, tabs: Set<*>) =
    when (item.target) {
        // As an expression body, this when must cover every NavTarget.
        NavTarget.Invite -> navigate("invite")
        NavTarget.SignIn -> navigate("signIn")
        // Tasks goes through navigateMountedTab, so it switches tabs when "tasks" is mounted,
        // while Invite and SignIn always push a page.
        NavTarget.Tasks -> navigateMountedTab(tabs, "tasks")
    }

/** 打开一个页面；已在栈顶时不再叠一层。 */
fun NavHostController.navigateToRoute(route: String, builder: NavOptionsBuilder.() -> Unit = {}) =
    navigate(route) {
        launchSingleTop = true
        // builder runs after launchSingleTop is set, so a caller's builder can override it.
        builder()
    }

// The call forms the screens already use, each handing on to the one helper above. The two back
// values arrive under the names each screen gave them; the first is the brand style, the second
// the feature flags.

fun NavHostController.navigateBackDefault(
    style: BrandStyle? = null, flags: FeatureFlags? = null,
    cacheFetcher: BrandStyle? = null, cacheStore: FeatureFlags? = null,
    fetcher: BrandStyle? = null, store: FeatureFlags? = null,
    fetchedValue: BrandStyle? = null, storedValue: FeatureFlags? = null,
    info: BrandStyle? = null, history: FeatureFlags? = null,
    isExpired: BrandStyle? = null, logoutMessage: FeatureFlags? = null,
    current: BrandStyle? = null, snapshot: FeatureFlags? = null,
    tabs: BrandStyle? = null, navOptions: FeatureFlags? = null,
) = navigateBackDefault(
    style ?: cacheFetcher ?: fetcher ?: fetchedValue ?: info ?: isExpired ?: current ?: tabs ?: BrandStyle.DEFAULT,
    flags ?: cacheStore ?: store ?: storedValue ?: history ?: logoutMessage ?: snapshot ?: navOptions ?: FeatureFlags.EMPTY,
)

/**
 * With route null, this falls back to the first visible tab. Otherwise route is used as the
 * fallback.
 */
fun navigateBackDefault(
    controller: NavHostController, route: String? = null,
    style: BrandStyle? = null, flags: FeatureFlags? = null,
    cacheFetcher: BrandStyle? = null, cacheStore: FeatureFlags? = null,
    info: BrandStyle? = null, history: FeatureFlags? = null,
    isExpired: BrandStyle? = null, logoutMessage: FeatureFlags? = null,
) {
    // The first non-null value wins in the order listed. For example, style null and cacheFetcher
    // given means cacheFetcher is used.
    val brand = style ?: cacheFetcher ?: info ?: isExpired ?: BrandStyle.DEFAULT
    val features = flags ?: cacheStore ?: history ?: logoutMessage ?: FeatureFlags.EMPTY
    if (route == null) controller.navigateBackDefault(brand, features) else controller.navigateBackOrFallback(route, brand, features)
}

/** `AppNav.navigateBackDefault(controller = …, cacheFetcher = …, cacheStore = …)`. */
object AppNav {
    /**
     * The object form is for callers that write AppNav.navigateBackDefault.
     */
    fun navigateBackDefault(controller: NavHostController, cacheFetcher: BrandStyle, cacheStore: FeatureFlags) =
        controller.navigateBackDefault(cacheFetcher, cacheStore)
}

/**
 * On the JVM, the extension's receiver becomes its first parameter, so both functions would share
 * one signature. The JvmName keeps them apart.
 */
@JvmName("navigateBackOrFallbackOf")
fun navigateBackOrFallback(
    controller: NavHostController, fallbackRoute: String,
    normalizedClientKind: BrandStyle, preferredScheme: FeatureFlags,
) = controller.navigateBackOrFallback(fallbackRoute, normalizedClientKind, preferredScheme)

/**
 * JvmName for the same reason as navigateBackOrFallbackOf.
 */
@JvmName("navigateMountedTabOf")
fun navigateMountedTab(controller: NavHostController, tabs: Set<*>, route: String) = controller.navigateMountedTab(tabs, route)
/** 离开当前页面去标签 [route]：先弹出首页之上的页面（不保留），再按标签切换，不会恢复出刚离开的页面。 */
fun navigateToTab(controller: NavHostController, tabs: Set<*>, route: String) {
    // If "home" is not on the stack, nothing is popped. Popped entries keep no saved state.
    controller.popBackStack("home", inclusive = false)
    controller.navigateMountedTab(tabs, route)
}
/**
 * JvmName for the same reason as navigateBackOrFallbackOf.
 */
@JvmName("navigateToEventOf")
fun navigateToEvent(controller: NavHostController, item: HouseAdItem, tabs: Set<*>) = controller.navigateToEvent(item, tabs)
/**
 * Unlike the two-argument forms below, this one goes through navigateMountedTab, so tab routes
 * switch tabs.
 */
fun navigateToRoute(tabs: Set<*>, controller: NavHostController, route: String) = controller.navigateMountedTab(tabs, route)
@JvmName("navigateToRouteOf")
fun navigateToRoute(controller: NavHostController, route: String) = controller.navigateToRoute(route)
/**
 * Same as navigateToRoute(controller, route): a single-top open.
 */
fun navigateRoute(controller: NavHostController, route: String) = controller.navigateToRoute(route)
fun NavHostController.navigateTo(route: String) = navigateToRoute(route)
fun NavHostController.navigateWithId(route: String, builder: NavOptionsBuilder.() -> Unit = {}) = navigateToRoute(route, builder)
/**
 * tabRoute(tab) and Tab.tabRoute() would compile to the same JVM signature, so one of them is
 * renamed.
 */
@JvmName("tabRouteOf")
fun tabRoute(tab: Tab): String = tab.route
fun Tab.tabRoute(): String = route
