/*
 * Shows the category load failure in an offline banner inside a lazy list item, with the state's
 * categoriesError appended to a fixed prefix.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.offlineBanner

/** 分类加载失败提示，可重试。 */
internal class CategoryErrorTitle(private val state: ShopState, private val onRetry: () -> Unit) {

    @Composable
    fun LazyItemScope.TitleContent() {
        offlineBanner(onRetry = onRetry, message = "分类加载失败：${state.categoriesError}")
    }
}
