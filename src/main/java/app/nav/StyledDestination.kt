/*
 * Registers navigation destinations whose screens are wrapped in brand styling, a back handler and
 * per-entry page actions. styledComposable stores each route's content in ComposableRegistry and
 * then adds the route to the graph. At composition, the page key found for the route picks one of
 * two paths: a fixed set of keys runs the route's own content, and every other key is rendered
 * from the style's node tree. Nodes the template renderer cannot draw go to a fallback, which
 * looks up other routes' registered content.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.model.UiNode
import app.ui.builder.LocalFallbackRenderer
import app.ui.builder.TemplateRenderer
import app.ui.components.ComponentStyleScope
import app.ui.components.LocalMenuDismissAction
import app.ui.components.LocalPageActions
import app.ui.components.LocalPageFlag
import app.ui.components.PageActionRegistry
import app.ui.components.applyStyleModifier
import app.ui.components.componentStyle
import app.locals.LocalBrandStyle

fun NavGraphBuilder.styledComposable(
    registry: ComposableRegistry,
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) {
    // Storing content before composable() means the fallback can find every route registered on
    // this graph, including ones declared after the current route.
    registry.composables[route] = content

    composable(
        route = route,
        arguments = arguments,
    ) { backStackEntry ->
        val style = LocalBrandStyle.current
        val dismiss = LocalMenuDismissAction.current
        val pageKey = style.findPageKeyByRoute(route)
        ComponentStyleScope(pageKey) {
            val backConfig = style.getHeaderJson(pageKey)?.optJSONObject("back")
            // For example, {"mode":"target"} gives true, {"target":"mine"} gives true, and {} or a
            // missing "back" object gives false, because the target defaults to "home".
            val canGoBack = backConfig?.let { bc ->
                val mode = bc.optString("mode")
                if (mode == "target") true
                else bc.optString("target", "home") != "home"
            } ?: false
            // When enabled, back presses call the menu dismiss action and are not passed on to the
            // navigation back stack.
            BackHandler(enabled = canGoBack) { dismiss() }

            val rootMod = Modifier.fillMaxSize().applyStyleModifier(componentStyle("page"))
            Box(rootMod, contentAlignment = Alignment.TopStart) {
                // The registry is keyed on the back stack entry id, so each entry gets a fresh
                // registry that survives recomposition.
                val routeActions = remember(backStackEntry.id) { PageActionRegistry() }
                CompositionLocalProvider(LocalPageActions provides routeActions) {
                    // 为 builder 渲染的节点提供回退渲染器：按节点类型查找已注册的页面内容。
                    val fallback: @Composable (UiNode) -> Unit = {
                        val key = it.type.substringBefore('.')
                        val dest = style.getRoute(key)
                        val composable = registry.composables[dest]
                        if (composable != null) {
                            // 节点指向的页面不是当前页面时，标记为嵌入的组件页
                            val isComponentPage = key != pageKey
                            CompositionLocalProvider(LocalPageFlag provides isComponentPage) {
                                // The current backStackEntry is passed to the other route's
                                // content. If no content is registered for that route, nothing is
                                // drawn.
                                composable(backStackEntry)
                            }
                        }
                    }
                    CompositionLocalProvider(LocalFallbackRenderer provides fallback) {
                        // These keys, plus "_base", render the route's own content. Every other
                        // page key is drawn from the node tree.
                        val handledByContent = pageKey == "_base" ||
                            pageKey in setOf("home", "mine", "article", "task_detail", "splash", "wechat_login")
                        if (!handledByContent) {
                            // 子页面：用 builder 按 nodes 树自动渲染（含非组件节点 via LocalFallbackRenderer）
                            val nodes = style.nodesForPage(pageKey)
                            // Each node the renderer passes back goes to fallback, which uses the
                            // text before the first '.' of its type as the key; "article.card"
                            // becomes "article".
                            TemplateRenderer(nodes, Modifier.fillMaxSize(), fill = true) { node ->
                                fallback(node)
                            }
                        } else {
                            content(backStackEntry)
                        }
                    }
                }
            }
        }
    }
}
