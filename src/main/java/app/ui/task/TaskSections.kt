package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.auth.TaskApi
import app.model.EnrollmentDetail
import app.model.TaskItem
import app.model.TaskProgress

// The execution detail's sections under the names the screens call.

@Composable
internal fun LazyItemScope.EmptyEnrollments(state: EnrollmentsState, onGoTasks: () -> Unit) = RenderEmptyState(state, onGoTasks)

@Composable
internal fun ColumnScope.EnrollmentSummary(detail: EnrollmentDetail) = RenderDetail(detail)

@Composable
internal fun TaskDefinitionContent(task: TaskItem) = TaskTypeDetails(task)

@Composable
internal fun LazyItemScope.PaginationFooter(state: EnrollmentsState, onLoadMore: () -> Unit) = RenderBatchCard(state, onLoadMore)

/** Appeal of a rejected execution (needs the api). */
@Composable
internal fun SubmissionSection(executionId: String, api: TaskApi, onRefresh: () -> Unit, progress: TaskProgress) {
    if (progress.canAppeal) AppealSection(executionId, api, onRefresh)
}

/** Progress, verification result and the evidence to hand in. */
@Composable
internal fun VerificationSection(executionId: String, progress: TaskProgress, api: TaskApi?, onRefresh: () -> Unit, mode: String) =
    TaskEvidence(executionId, progress, api, onRefresh, mode)
