/*
 * Shows a two-column product skeleton in a lazy list item while products load, passing the
 * constructor's index as the skeleton count.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PageSkeleton
import app.ui.components.PageSkeletonKind

internal class ProductItem(private val index: Int) {

    @Composable
    fun LazyItemScope.ProductContent() {
        // 商品加载中的骨架屏
        PageSkeleton(kind = PageSkeletonKind.Product, columns = 2, count = index)
    }
}
