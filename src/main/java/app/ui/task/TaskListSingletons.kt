/*
 * Shared Composable item lambdas for a lazy task list, covering a skeleton placeholder, a section
 * header and an empty state. Each ignores its LazyItemScope.
 */
package app.ui.task

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.theme.Dimens
import app.ui.components.AppIcon
import app.ui.components.PageSkeleton
import app.ui.components.SectionHeader
import app.ui.components.emptyState

object TaskListSingletons {
    /**
     * Placeholder item showing the page skeleton with the task icon.
     */
    val iconItemLambda: @Composable (LazyItemScope) -> Unit = {
        PageSkeleton(AppIcon.Task)
    }

    /**
     * Top padding of Dimens.spacing8 separates the header from the content above it.
     */
    val headerLambda: @Composable (LazyItemScope) -> Unit = {
        SectionHeader("精选任务推荐", modifier = Modifier.padding(top = Dimens.spacing8))
    }

    /**
     * Empty entry with a title and a body that points to pull-to-refresh and the task record.
     */
    val emptyLambda: @Composable (LazyItemScope) -> Unit = {
        emptyState(
            title = "暂无任务",
            body = "稍后下拉刷新，已报名任务可在任务记录中查看",
        )
    }
}
