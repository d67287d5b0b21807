package search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.AppIcon
import app.ui.components.PageSkeleton
import app.ui.components.emptyState

// Fixed list items shown by the search screen: prompt, loading placeholder and empty result.
object SearchScreenLambdas {
    /**
     * Kept as properties so every use shares one lambda instance rather than creating a new one
     * per recomposition.
     */
    val promptItemLambda: @Composable LazyItemScope.() -> Unit = {
        emptyState("输入关键词开始搜索", body = "发现感兴趣的内容。")
    }
    val loadingItemLambda: @Composable LazyItemScope.() -> Unit = {
        PageSkeleton(AppIcon.Reading)
    }
    val emptyItemLambda: @Composable LazyItemScope.() -> Unit = {
        emptyState("没有找到相关内容", body = "试试其他关键词。")
    }
}

/** The search list's loading placeholder. */
@Composable
internal fun loadingState() {
    PageSkeleton(AppIcon.Reading)
}

/** The search list's empty result: [title] and a hint under it. */
@Composable
internal fun emptyState(title: String, message: String) {
    app.ui.components.emptyState(title, body = message)
}

/** A list key from an entry id and its position, as [app.ui.components.toIdValue] builds it. */
internal fun String.toIdValue(index: Int): Any = app.ui.components.toIdValue(this, index)
