/*
 * Shows the user's in-progress executions. A LaunchedEffect keyed on a reload counter fetches
 * them, and the result selects one of four views: error, skeleton, empty or list. Retry increments
 * the counter, which restarts the effect. Tapping a row looks up that execution by id and opens
 * its task.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.api.ErrorMapper
import app.auth.TaskApi
import app.bootstrap.Result
import app.model.EnrollmentDetail
import app.theme.AppTheme
import app.ui.components.AppIcon
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.PageSkeleton

/** 执行中的任务：列出进行中的执行单，点开回到对应任务。 */
@Composable
fun TaskWorkScreen(
    api: TaskApi,
    onBack: () -> Unit,
    onGoEnrollments: () -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    // null means nothing has loaded yet, which is different from an empty list; the empty list
    // shows the empty state.
    var items by remember { mutableStateOf<List<EnrollmentDetail>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as the LaunchedEffect key: incrementing it cancels and restarts the load.
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        // Clearing the error first lets the skeleton show during a retry while nothing has loaded
        // yet.
        error = null
        when (val result = api.listExecutions(status = "IN_PROGRESS")) {
            is Result.Success -> items = result.value.items
            is Result.Failure -> error = ErrorMapper.toMessage(result.error)
        }
    }
    Column(Modifier.fillMaxSize()) {
        AppNavBar(
            title = "执行中的任务",
            onBack = onBack,
            trailingContent = { AppIconButton(AppIcons.checklist, "我的报名", onGoEnrollments) },
        )
        // Copying the delegated states into locals lets the when below smart-cast list to
        // non-null.
        val list = items
        val message = error
        when {
            // The error view needs list to be null, so after one successful load a later failure
            // keeps the old list on screen.
            list == null && message != null -> ErrorState(message = message, onRetry = { reload++ })
            list == null -> PageSkeleton(AppIcon.Record)
            list.isEmpty() -> EmptyState(
                title = "暂无执行中的任务",
                description = "领取批次后可在这里继续完成",
                actionLabel = "查看全部记录",
                onAction = onGoEnrollments,
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(horizontal = AppTheme.dimens.pageStart, vertical = AppTheme.dimens.pageTop),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemGap),
            ) {
                // The row hands back an execution id, which is mapped to that execution's taskId.
                // An id not found in the list does nothing.
                showEnrollmentRecord(list) { id -> list.firstOrNull { it.id == id }?.let { onOpenDetail(it.taskId) } }
            }
        }
    }
}
