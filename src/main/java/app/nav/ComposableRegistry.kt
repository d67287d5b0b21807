/*
 * Keeps one mutable map from route string to page content, which callers fill and read.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** 按路由登记的页面内容；服务端页面树里引用别的页面时，按路由取出来嵌入。 */
class ComposableRegistry {
    val composables = mutableMapOf<String, @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit>()
}
