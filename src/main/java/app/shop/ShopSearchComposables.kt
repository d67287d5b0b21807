/*
 * Holds three composable lambdas for a lazy grid's item slot: a loading skeleton, an empty-result
 * message and a prompt to start searching.
 */
package app.shop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import app.ui.components.AppIcon
import app.ui.components.PageSkeleton
import app.ui.components.emptyState

internal object ShopSearchComposables {

    /**
     * A product skeleton that shows two cards and passes 2 as moreCount.
     */
    internal val SearchGridLambda1: @Composable() (LazyGridItemScope.() -> Unit) =
        { PageSkeleton(icon = AppIcon.Product, cards = 2, moreCount = 2) }

    /**
     * Shown when a search finds no matching products.
     */
    internal val SearchGridLambda2: @Composable() (LazyGridItemScope.() -> Unit) =
        { emptyState(title = "没有找到相关商品", subtitle = "换个关键词，或点上面的分类逛逛") }

    /**
     * Shown before any keyword has been entered.
     */
    internal val SearchGridLambda3: @Composable() (LazyGridItemScope.() -> Unit) =
        { emptyState(title = "输入关键词开始搜索", subtitle = "发现感兴趣的内容。") }

}
