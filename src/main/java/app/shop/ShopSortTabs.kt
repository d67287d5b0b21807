/*
 * Renders category tabs and sort tabs in one column of a lazy list item and reports taps through
 * the two callbacks. A companion helper turns a tapped sort tab position into a sort mode, and the
 * highlighted tab is derived back from state.sortIndex.
 */
package app.shop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.config.AppConfig
import app.ui.components.categoryButtons
import app.ui.components.sortButtons

internal class ShopSortTabs(
    private val state: ShopState,
    private val onCategorySelected: (Int) -> Unit,
    private val onSortSelected: (Int) -> Unit,
) {

    private companion object {
        /** 排序 Tab 下标转排序方式：0 综合，1 / 2 价格升序 / 降序（再次点击切换），3 可兑换。 */
        fun onSortSelected(onSelected: (Int) -> Unit, state: ShopState, index: Int) =
            onSelected(
                when (index) {
                    // Re-tapping the price tab toggles the direction. From mode 1 it sends 2, and
                    // from any other mode it sends 1.
                    1 -> if (state.sortIndex == 1) 2 else 1
                    2 -> 3
                    else -> 0
                },
            )
    }

    @Composable
    fun LazyItemScope.SortTabsContent() {
        Column {
            // 分类 Tab：展开全部分类。
            val categoryLabels = state.categoryLabels
            val categoryIndex = state.categoryIndex
            // Positions are index + 1, so the first category is tab 1. Categories whose id is not
            // in filterKeys are skipped.
            val newCategoryIndex = state.categories.mapIndexedNotNull { index, c ->
                (index + 1).takeIf { c.id in state.filterKeys }
            }

            categoryButtons(categoryLabels, categoryIndex, onCategorySelected, newCategoryIndex)
            // 排序 Tab
            val tabs = listOf(
                "综合", "${AppConfig.brandName} ${
                    when (state.sortIndex) {
                        1 -> "↑"
                        2 -> "↓"
                        else -> "↕"
                    }
                }", "可兑换",
            )
            // Price modes 1 and 2 both highlight tab 1 and mode 3 highlights tab 2. The remembered
            // lambda is rebuilt when the callback or state changes.
            sortButtons(tabs, sortIndex = when (state.sortIndex) {
                        1, 2 -> 1
                        3 -> 2
                        else -> 0
                    }, onSelected = remember(onSortSelected, state) {
                        { index: Int -> onSortSelected(onSortSelected, state, index) }
                    })
        }
    }

}
