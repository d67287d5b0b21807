package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.config.AppConfig
import app.ui.components.EmptyState

@Composable
internal fun LazyItemScope.RenderEmptyState(state: EnrollmentsUiState, onGoTasks: () -> Unit) {
    // No items under 全部 means nothing claimed yet; otherwise only this group is empty.
    EmptyState(
        title = if (state.filterIndex == 0) "还没有领取的批次" else "这个分组下还没有记录",
        description = "去任务中心看看有哪些能赚${AppConfig.brandName}的任务",
        actionLabel = "去任务中心",
        onAction = onGoTasks,
    )
}
