package app.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.emptyState

/** 分类下没有内容时显示的列表项 */
internal val emptyCategoryItem: @Composable LazyItemScope.() -> Unit = {
    emptyState("暂时没有知识", subtitle = "试试其他分类")
}
