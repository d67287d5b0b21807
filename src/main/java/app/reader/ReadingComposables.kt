package app.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.ui.components.emptyState
import app.ui.components.pageWidth

/** 分类下没有内容时显示的列表项 */
internal val emptyCategoryItem: @Composable LazyItemScope.() -> Unit = {
    emptyState("暂时没有知识", subtitle = "试试其他分类")
}

/**
 * The empty state of a page's list: [label] as its text. pageId and instructionKey name the page
 * block the text belongs to; stableId tags the item for tests.
 */
@Composable
internal fun emptySurface(pageId: String, instructionKey: String, stableId: String, label: String) {
    app.ui.components.EmptyState(title = label, modifier = Modifier.testTag(stableId))
}

/** The reading list's width limit applied to [modifier]. */
internal fun pageWidth(modifier: Modifier): Modifier = modifier.pageWidth()
