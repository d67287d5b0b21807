/*
 * Shows one task's detail page and drives its flows: batch choice, the enrolment form, claiming,
 * and the post-enrolment and login sheets. The page switches between the full-screen application
 * form and the detail column through the local applying flag. The form draft is kept here, keyed
 * to the task and its version. Claiming runs as an effect started by the claiming flag;
 * ClaimTaskAction receives that same flag and clears it when the claim ends. State changes flow
 * back through the caller's callbacks, and the batch list is fetched directly from the given
 * TaskApi.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.auth.TaskApi
import app.bootstrap.Result
import app.config.AppConfig
import app.locals.AppLocals
import app.model.TaskItem
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppBlockButton
import app.ui.components.AppBottomSheet
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppNavBar
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.ErrorState
import app.ui.components.FilterRow
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.ScrollColumn
import app.ui.components.StateChip
import org.json.JSONArray

/**
 * 任务详情：批次选择、任务要求、报名（资料表单）与领取。报名后弹出结果面板，需登录时弹出登录面板。
 */
@Composable
fun TaskDetailPage(
    state: TaskDetailState,
    onBack: () -> Unit,
    onClaim: () -> Unit,
    onEnroll: (JSONArray) -> Unit,
    onWechatLogin: () -> Unit,
    onGoEnrollments: () -> Unit,
    onDismissError: () -> Unit,
    onDismissBanner: () -> Unit,
    onRetry: () -> Unit,
    onDismissSheet: () -> Unit,
    walletService: TaskApi,
    onSelectIssue: (String) -> Unit,
    onTapIssue: (String) -> Unit,
    onGoTaskWork: () -> Unit,
) {
    val messenger = LocalAppMessage.current
    val task = state.task
    // The application form replaces the page while it is open; a finished enrolment closes it.
    var applying by remember(task?.id) { mutableStateOf(false) }
    // Starts as an empty JSON object and is reset whenever the task or its version changes, so
    // answers typed for one version do not carry over to another.
    var draft by remember(task?.id, task?.versionId) { mutableStateOf("{}") }
    // Set by the sheet's start button; ClaimTaskAction clears it when the claim ends.
    val claiming = remember { mutableStateOf(false) }
    // When the enrolled sheet appears, the form closes, so the sheet opens over the detail page
    // rather than the form.
    LaunchedEffect(state.enrolledSheet) { if (state.enrolledSheet) applying = false }
    // Shows each message once, then clears it through onDismissError so the same text can appear
    // again later.
    LaunchedEffect(state.message) {
        state.message?.let {
            messenger.show(it)
            onDismissError()
        }
    }
    // Coming back from the login page retries a load the bind wall stopped.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onRetry() }
    // Runs the claim when the flag turns true. On success it reports the claim and then opens the
    // new execution by its id. The task's issueId may be null when no task is loaded.
    LaunchedEffect(claiming.value) {
        if (claiming.value) {
            ClaimTaskAction(
                api = walletService,
                id = task?.issueId,
                message = messenger,
                onClaimed = { executionId ->
                    onClaim()
                    onTapIssue(executionId)
                },
                onAlreadyClaimed = onWechatLogin,
                refreshState = claiming,
            )
        }
    }

    // The form needs a loaded task; without one, the detail column shows even if applying is set.
    if (applying && task != null) {
        TaskApplicationContent(
            task = task,
            draft = draft,
            onChange = { draft = it },
            submitting = state.submitting,
            onBack = { applying = false },
            onSubmit = onEnroll,
            api = walletService,
        )
    } else Column(Modifier.fillMaxSize()) {
        AppNavBar(title = "任务详情", onBack = onBack, testTag = "task-detail-screen.header")
        when {
            // With no task, an error takes precedence over the skeleton.
            task == null && state.error != null -> ErrorState(message = state.error, onRetry = onClaim)
            task == null -> PageSkeleton(AppIcon.Detail, modifier = Modifier.padding(Dimens.spacing16))
            else -> ScrollColumn(
                modifier = Modifier.padding(horizontal = AppTheme.dimens.pageStart),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.sectionGap),
            ) {
                // Looks up the "task_detail" page model from the brand style and passes it to each
                // configurable section.
                val page = AppLocals.brandStyle.current.getPageModel("task_detail")
                ReportSection(task).ReportSectionContent(page)
                IssuePicker(task, walletService, onSelectIssue)
                ActionBar(task).ActionBarContent(page)
                // Keyed on the task id, so every task opens with its delivery section collapsed.
                val deliveryVisible = remember(task.id) { mutableStateOf(false) }
                ExpandableSection(task, deliveryVisible).ExpandableSectionContent(page)
                // The action buttons are busy during any submit, any load, or an active claim, so
                // a second tap cannot start a parallel request.
                TaskActions(
                    task = task,
                    busy = state.submitting || state.loading || claiming.value,
                    onApply = {
                        // A task without form fields is enrolled at once with no answers.
                        if (task.enrollmentForm.isEmpty()) onEnroll(JSONArray()) else applying = true
                    },
                    onClaim = { claiming.value = true },
                    onGoEnrollments = onGoEnrollments,
                    onGoTaskWork = onGoTaskWork,
                )
            }
        }
    }

    // The text depends on review status: a PENDING_REVIEW enrolment says that claiming waits for
    // approval, and any other status says the task can start.
    if (state.enrolledSheet && task != null) {
        AppBottomSheet(onDismiss = onDismissSheet, title = "报名已提交") {
            ConfiguredText(
                if (task.enrollment?.status == "PENDING_REVIEW") "报名资料已提交，审核通过后可领取开放批次。" else "报名成功，可以开始任务了。",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.body,
            )
            // The start button is hidden when there is no batch to claim or the enrolment is still
            // under review.
            SheetActions(
                hideStartButton = task.issueId == null || task.enrollment?.status == "PENDING_REVIEW",
                onStart = onDismissSheet,
                api = walletService,
                rewardVisible = claiming,
                onNoApi = onDismissSheet,
                onReport = onGoEnrollments,
            ).SheetContent(this)
        }
    }
    // Shown when the bind wall blocked a load. Logging in and returning to the page triggers the
    // retry on resume.
    if (state.bindWall) {
        AppBottomSheet(onDismiss = onDismissBanner, title = "需要微信登录") {
            AccountNote(AppTheme.colors).AccountNoteContent(this)
            LoginActions(onWechatLogin = onWechatLogin, onLater = onDismissBanner).LoginActionsContent(this)
        }
    }
}

/** 批次选择：任务有多个开放批次时逐个列出，选中的是当前详情所属批次。 */
@Composable
private fun IssuePicker(task: TaskItem, api: TaskApi, onSelectIssue: (String) -> Unit) {
    // Loaded once per task id. A failed request leaves the list empty, which hides the picker.
    var issues by remember(task.id) { mutableStateOf(emptyList<Pair<String, String>>()) }
    LaunchedEffect(task.id) {
        val result = api.listIssues(task.id)
        if (result is Result.Success) {
            // Each entry pairs an id with a title; an entry without a title falls back to its id.
            issues = result.value.map { it.optString("id") to it.optString("title", it.optString("id")) }
        }
    }
    // With fewer than two batches there is nothing to choose, so nothing is drawn.
    if (issues.size < 2) return
    // If the current issueId is not in the list, indexOfFirst gives -1 and the first chip is shown
    // as selected. An index outside the list is ignored.
    FilterRow(
        options = issues.map { it.second },
        selectedIndex = issues.indexOfFirst { it.first == task.issueId }.coerceAtLeast(0),
        onSelect = { index -> issues.getOrNull(index)?.let { onSelectIssue(it.first) } },
    )
}

/** 底部操作：可报名时报名，资格有效且有批次时领取，已有报名记录时可查看记录与执行中的任务。 */
@Composable
private fun TaskActions(
    task: TaskItem,
    busy: Boolean,
    onApply: () -> Unit,
    onClaim: () -> Unit,
    onGoEnrollments: () -> Unit,
    onGoTaskWork: () -> Unit,
) {
    // Qualified means enrolled with an enrolment not under review. For example, an enrolled task
    // with status PENDING_REVIEW falls through to the apply or status button.
    val qualified = task.enrollState == "enrolled" && task.enrollment?.status != "PENDING_REVIEW"
    // The cases are checked in order: claim, then apply, then a disabled button carrying the
    // status label. A DIRECT admission mode changes only the apply label.
    when {
        qualified && task.issueId != null ->
            AppBlockButton("领取任务", onClick = onClaim, enabled = !busy, loading = busy)
        task.canApply ->
            AppBlockButton(if (task.admissionMode == "DIRECT") "立即参与" else "立即报名", onClick = onApply, enabled = !busy, loading = busy)
        else ->
            AppBlockButton(task.statusLabel, onClick = {}, enabled = false)
    }
    // Any existing enrolment record, even one under review, adds links to the record list and to
    // running tasks.
    if (task.enrollment != null) {
        AppBlockButton("我的报名记录", onClick = onGoEnrollments, variant = ButtonStyle.Outline)
        AppBlockButton("执行中的任务", onClick = onGoTaskWork, variant = ButtonStyle.Text)
    }
}

/** 任务头部：标题、状态、奖励与截止时间。 */
@Composable
internal fun taskHeroEntry(task: TaskItem) {
    // The deadline and description lines appear only when present; the reward line is always
    // shown.
    AppCard(testTag = "task-detail-screen.task-hero.card", arrangement = Arrangement.spacedBy(Dimens.spacing8)) {
        ConfiguredText(task.title, color = AppTheme.colors.textPrimary, style = AppTheme.type.headline)
        StateChip(task.statusLabel)
        ConfiguredText("+${task.rewardText()} ${AppConfig.brandName}", color = AppTheme.colors.reward, style = AppTheme.type.title)
        task.deadlineText()?.let { ConfiguredText(it, color = AppTheme.colors.textSecondary, style = AppTheme.type.body) }
        task.description?.let { ConfiguredText(it, color = AppTheme.colors.textSecondary, style = AppTheme.type.body) }
    }
}

/** 带标题的信息卡片。 */
@Composable
internal fun taskInfoSection(title: String, testTag: String, content: @Composable ColumnScope.() -> Unit) {
    // The title sits above the caller's content inside the same spaced card.
    AppCard(testTag = testTag, arrangement = Arrangement.spacedBy(Dimens.spacing8)) {
        ConfiguredText(title, color = AppTheme.colors.textPrimary, style = AppTheme.type.section)
        content()
    }
}

/** 交付要求：可展开，逐条列出提交凭证的要求。 */
@Composable
internal fun taskDeliveryEntry(task: TaskItem, visible: Boolean, toggle: () -> Unit) {
    // A task with no requirements gets no card at all.
    if (task.requirements.isEmpty()) return
    // Tapping anywhere on the card toggles it, and the header text says whether it will expand or
    // collapse.
    AppCard(onClick = toggle, testTag = "task-detail-screen.task-delivery.card", arrangement = Arrangement.spacedBy(Dimens.spacing8)) {
        ConfiguredText(if (visible) "交付要求（收起）" else "交付要求（展开）", color = AppTheme.colors.textPrimary, style = AppTheme.type.section)
        if (visible) {
            task.requirements.forEach { requirement ->
                ConfiguredText(requirement.title, color = AppTheme.colors.textPrimary, style = AppTheme.type.body)
                // An instruction line is drawn only when it has visible text.
                if (requirement.instruction.isNotBlank()) {
                    ConfiguredText(requirement.instruction, color = AppTheme.colors.textSecondary, style = AppTheme.type.caption)
                }
            }
        }
    }
}
