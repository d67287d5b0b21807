/*
 * Renders the enrolment list screen and the single-enrolment detail screen from state objects
 * passed in, reporting user actions back through callbacks instead of changing that state itself.
 * The list screen turns state.filterKeys into visible filter chips. It then shows a skeleton, an
 * error, an empty card or the paged records, and opens a confirm dialog while state.pendingCancel
 * is set. The detail screen picks loading, error or detail content, and for a detail adds sections
 * by status, verify mode and whether a TaskApi is supplied. Shared helpers decide status tone,
 * whether an enrolment may be abandoned, filter keys by index and shortened receipt ids, while the
 * two bottom sections run fetches and appeal submits in coroutines tied to the composition.
 */
package app.ui.task

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.config.AppConfig

import app.auth.TaskApi
import app.model.EnrollmentDetail
import app.model.EnrollmentReceipt
import app.model.TaskEnrollmentField
import org.json.JSONObject
import kotlinx.coroutines.launch
import app.ui.components.AppButton
import app.ui.components.AppBlockButton
import app.ui.components.AppTextField
import app.ui.components.ButtonSize
import app.ui.components.LocalAppMessage
import app.ui.components.SectionHeader

import app.ui.components.AppBottomSheet
import app.ui.components.AppCard
import app.ui.components.AppDivider
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ButtonStyle
import app.ui.components.CardStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.ConfirmDialog
import app.ui.components.KeyValueRow
import app.ui.components.ListRow
import app.ui.components.LocalAppMessageState
import app.ui.components.NoticeBar
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import app.ui.components.RenderBlockButton
import app.ui.components.ScrollColumn
import app.ui.components.Tone
import app.ui.components.errorState
import app.ui.components.filterRow
import app.ui.components.formatCoinRange
import app.ui.components.noticeTag
import app.ui.components.pageWidth
import app.ui.components.stableItemKey

import app.theme.AppTheme
import app.theme.Dimens

import app.util.DateFormatter

/**
 * Chip labels, index-aligned with the six keys in statusKeyAt; the visible chip indices are
 * computed from that key list, so both lists must keep the same order and length.
 */
private val filterLabels = listOf("全部", "执行中", "待验收", "待补充", "已通过", "未通过")

/**
 * Stateless list screen: everything shown comes from state, and taps are reported through
 * callbacks such as onRequestCancel, onCancel and onLoadMore for the caller to turn into a new
 * state.
 */
@Composable
fun EnrollmentsScreen(
    state: EnrollmentsState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onRequestCancel: (String) -> Unit,
    onDismissCancelConfirm: () -> Unit,
    onCancel: (String) -> Unit,
    onOpenTasks: () -> Unit,
    onOpenFeedback: () -> Unit,
    onConsumeMessage: () -> Unit,
    api: TaskApi? = null,
    modifier: Modifier = Modifier,
    onOpenEnrollment: (String) -> Unit = {}
) {
    val colors = AppTheme.colors
    val dimens = AppTheme.dimens
    // Remembered across recompositions so the scroll position survives refreshes and appended
    // pages.
    val listState = rememberLazyListState()
    val items = state.items
    // 中文说明：只要有任一状态存在记录，就展示筛选 chip 行
    val hasFilters = filterLabels.indices.any { statusKeyAt(it) in state.filterKeys }
    val messageState = LocalAppMessageState.current

    // Keyed on the message, so it runs once per new value; the text is handed to the message host
    // first and only then reported consumed, and a later change to null reruns the effect without
    // doing anything.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            messageState.show(message)
            onConsumeMessage()
        }
    }

    Column(
        modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppNavBar(
            title = "参与记录",
            onBack = onBack,
            testTag = "enrollments-screen.enrollments-screen.header"
        )

        // The chip row and both of its spacers are left out entirely when no status has records;
        // the RefreshBox below then supplies the top spacing instead.
        if (hasFilters) {
            Spacer(Modifier.height(dimens.sectionSpacing))

            // Only chips whose key is present in filterKeys are listed, while filterRow still
            // receives the full label list, so state.filterIndex keeps counting positions in
            // filterLabels; for example, keys present only for indices 2 and 4 give visibleIndices
            // [2, 4].
            val visibleFilters = filterLabels.indices.filter { i ->
                statusKeyAt(i) in state.filterKeys
            }
            filterRow(
                labels = filterLabels,
                selectedIndex = state.filterIndex,
                onSelect = onSelectFilter,
                modifier = Modifier.pageWidth().padding(
                    start = dimens.screenPaddingStart,
                    end = dimens.screenPaddingEnd
                ),
                visibleIndices = visibleFilters
            )

            Spacer(Modifier.height(Dimens.spacingMedium))
        }

        // Weight 1f lets the refresh area fill whatever height is left under the nav bar and
        // chips; the top padding is added only when the chip block, which already ends with a
        // spacer, is absent.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(top = if (hasFilters) 0.dp else dimens.sectionSpacing)
        ) {
            // Order matters here: the skeleton wins over everything, and an error replaces the
            // list only while there are no items, so a failed reload keeps already fetched records
            // on screen.
            if (state.loading) {
                Column(
                    Modifier.pageWidth().padding(
                        start = dimens.screenPaddingStart,
                        end = dimens.screenPaddingEnd
                    )
                ) {
                    PageSkeleton(AppIcon.Record)
                }
            } else if (state.error != null && state.items.isEmpty()) {
                errorState(state.error, onRefresh, Modifier.fillMaxSize())
            } else {
                LazyColumn(
                    modifier = Modifier.pageWidth().navigationBarsPadding(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = dimens.screenPaddingStart,
                        end = dimens.screenPaddingEnd,
                        bottom = dimens.listBottomPadding
                    ),
                    verticalArrangement = Arrangement.spacedBy(dimens.itemSpacing)
                ) {
                    // With no items a single empty-state card is emitted; the pagination footer
                    // below may still follow it when hasMore is true.
                    if (items.isEmpty()) {
                        item {
                            EmptyEnrollments(state, onOpenTasks)
                        }
                    } else {
                        // Each row's key is built by stableItemKey from the record id and its
                        // index; the abandon button under a card appears only while canAbandon
                        // holds for the current time.
                        itemsIndexed(
                            items,
                            key = { index, enrollment -> stableItemKey(enrollment.id, index) }
                        ) { _, enrollment ->
                            EnrollmentRecord(enrollment) { onOpenEnrollment(enrollment.id) }
                            // Abandoning from the list asks first (the confirm dialog below).
                            if (enrollment.canAbandon()) RenderBlockButton(text = "放弃执行", onClick = { onRequestCancel(enrollment.id) }, style = ButtonStyle.Text)
                        }
                    }
                    // The footer is skipped only when the list is empty and hasMore is false; an
                    // empty list with more pages expected still gets it.
                    if (state.items.isNotEmpty() || state.hasMore) {
                        item(key = "pagination") {
                            PaginationFooter(state, onLoadMore)
                        }
                    }
                }
            }
        }
    }

    // Shown whenever state.pendingCancel holds a record; dismissing is reported through
    // onDismissCancelConfirm, and confirming passes that record's id to onCancel.
    state.pendingCancel?.let { sub ->
        val cancelling = state.cancelling
        // loading is bound to state.cancelling, so the caller decides how long the dialog shows
        // progress after confirm.
        ConfirmDialog(
            title = "放弃本次执行？",
            message = "放弃后释放名额，同一批次不可重新领取。",
            onConfirm = { onCancel(sub.id) },
            onDismiss = onDismissCancelConfirm,
            confirmText = "确认放弃",
            lockConfirm = true,
            loading = cancelling
        ) {
            KeyValueRow(label = "任务", value = sub.title, emphasize = true)
            // The reward row is skipped for a zero or negative amount; otherwise the range from
            // formatCoinRange is followed by a space and AppConfig.brandName.
            if (sub.rewardAmount > 0) {
                val rewardStr = formatCoinRange(sub.rewardAmount, sub.rewardMaxAmount) + " " + AppConfig.brandName
                KeyValueRow(label = "任务奖励", value = rewardStr)
            }
        }
    }
}

/**
 * Detail screen for one enrolment; now defaults to the clock at composition and is read only by
 * the abandon check, so a caller can pass a fixed time.
 */
@Composable
fun EnrollmentDetailScreen(
    state: EnrollmentDetailState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    api: TaskApi? = null,
    modifier: Modifier = Modifier,
    onOpenTask: (String) -> Unit = {},
    onCancel: () -> Unit = {},
    now: Long = System.currentTimeMillis(),
    onOpenAction: (String) -> Unit = {}
) {
    val colors = AppTheme.colors
    val dimens = AppTheme.dimens

    // Not keyed, so the abandon dialog stays open across detail reloads; confirming hides it
    // before calling onCancel.
    var discardDialogVisible by remember { mutableStateOf(false) }
    val receiptSheetKey = state.detail?.id

    // Keyed on the detail id, so opening a different enrolment, or the detail turning null while
    // it reloads, resets the sheet to hidden.
    var receiptSheetVisible by remember(receiptSheetKey) { mutableStateOf(false) }
    // The task definition comes from the enrolment's progress; without it there is no sheet, no
    // enrolment-field section, and the requirements row opens the task instead.
    val taskValue = state.detail?.progress?.taskDefinition

    // The flag alone is not enough: the sheet also needs a task definition, so a flag left true
    // after taskValue becomes null renders nothing.
    if (receiptSheetVisible && taskValue != null) {
        AppBottomSheet(
            onDismiss = { receiptSheetVisible = false },
            title = "本次参与要求"
        ) {
            ConfiguredText(
                text = taskValue.title,
                color = colors.surfaceText,
                style = AppTheme.type.titleMedium
            )
            TaskDefinitionContent(taskValue)
            // description is nullable and acceptanceStandard is not, so only the first needs ?.
            // before takeIf; blank text of either is skipped rather than drawn as an empty line.
            taskValue.description?.takeIf { it.isBlank() == false }?.also { text ->
                ConfiguredText(
                    text = text,
                    color = colors.subtitle,
                    style = AppTheme.type.bodyMedium
                )
            }
            taskValue.acceptanceStandard.takeIf { it.isBlank() == false }?.also { text ->
                ConfiguredText(
                    text = text,
                    color = colors.subtitle,
                    style = AppTheme.type.bodyMedium
                )
            }
        }
    }

    if (discardDialogVisible) {
        ConfirmDialog(
            title = "放弃执行",
            message = "放弃后释放名额，同一批次不可重新领取，是否继续？",
            onConfirm = {
                discardDialogVisible = false
                onCancel()
            },
            onDismiss = { discardDialogVisible = false },
            confirmText = "放弃执行"
        )
    }

    Column(
        modifier.fillMaxSize().background(Color.Transparent).imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppNavBar(
            title = "参与详情",
            onBack = onBack,
            testTag = "enrollments-screen.enrollment-detail-screen.header"
        )
        // Branch order decides precedence: loading over error over detail, and when none is set
        // the area under the nav bar stays empty.
        when {
            state.loading -> {
                Column(Modifier.pageWidth().padding(dimens.screenPaddingStart)) {
                    PageSkeleton(AppIcon.Detail)
                }
            }

            state.error != null -> {
                ScrollColumn {
                    errorState(state.error, onRetry, Modifier.fillMaxSize())
                }
            }

            state.detail != null -> {
                val enrollment = state.detail
                ScrollColumn(
                    modifier = Modifier.navigationBarsPadding().padding(
                        start = dimens.screenPaddingStart,
                        end = dimens.screenPaddingEnd
                    ),
                    verticalArrangement = Arrangement.spacedBy(dimens.blockSpacing)
                ) {
                    noticeTag(
                        text = enrollment.statusLabel,
                        tone = toneOfEnrollment(enrollment),
                        testTag = "enrollments-screen.enrollment-detail-screen.tag"
                    )
                    ConfiguredText(
                        text = enrollment.title,
                        color = colors.surfaceText,
                        style = AppTheme.type.titleLarge
                    )
                    AppCard(testTag = "enrollments-screen.enrollment-detail-screen.card") {
                        EnrollmentSummary(enrollment)
                    }
                    // The task's enrolment fields; private ones are read one at a time with a reason.
                    if (api != null && !taskValue?.enrollmentForm.isNullOrEmpty()) {
                        // The !! cannot throw because the condition above passes only when
                        // enrollmentForm is non-null; the section also requires api, which is
                        // passed down for its fetches.
                        EnrollmentFieldsSection(enrollment.id, taskValue!!.enrollmentForm, api)
                    }
                    // Each value is looked up in fieldValues by the field key, with a fixed
                    // placeholder when the key is missing.
                    if (enrollment.fields.isNotEmpty()) {
                        Column {
                            for (field in enrollment.fields) {
                                KeyValueRow(
                                    label = field.label,
                                    value = enrollment.fieldValues[field.key] ?: "未填写"
                                )
                            }
                        }
                    }
                    enrollment.note?.takeIf { it.isBlank() == false }?.also { text ->
                        NoticeBar(text)
                    }
                    // PENDING_REVIEW shows a waiting notice here and also hides the submission and
                    // verification sections further down.
                    if (enrollment.status == "PENDING_REVIEW") {
                        NoticeBar("报名资料等待审核，通过后才可执行。")
                    }
                    // The action button needs all three: IN_PROGRESS, progress not marked
                    // completed (a null progress counts as not completed) and a non-null
                    // actionUrl; its label falls back when actionLabel is null.
                    if (enrollment.status == "IN_PROGRESS" && enrollment.progress?.completed != true) {
                        enrollment.progress?.actionUrl?.let { actionUrl ->
                            RenderBlockButton(
                                text = enrollment.progress?.actionLabel ?: "去完成任务",
                                onClick = { onOpenAction(actionUrl) }
                            )
                        }
                    }
                    // Any verifyMode other than MANUAL gets the second notice text.
                    if (enrollment.status == "IN_PROGRESS") {
                        NoticeBar(
                            if (enrollment.verifyMode == "MANUAL") "完成后返回这里提交材料。"
                            else "完成后返回这里查看核验结果。"
                        )
                    }
                    // SubmissionSection needs both api and progress, while VerificationSection
                    // needs only progress and is handed api even when it is null.
                    if (enrollment.status != "PENDING_REVIEW") {
                        if (api != null) {
                            enrollment.progress?.let { progress ->
                                SubmissionSection(enrollment.id, api, onRetry, progress)
                            }
                        }
                        enrollment.progress?.let { progress ->
                            VerificationSection(enrollment.id, progress, api, onRetry, enrollment.verifyMode)
                        }
                    }
                    ListRow(
                        title = "查看任务要求",
                        icon = AppIcons.document,
                        onClick = {
                            // 中文说明：有任务要求时弹出底部面板，否则直接打开任务
                            if (taskValue != null) {
                                receiptSheetVisible = true
                            } else {
                                onOpenTask(enrollment.taskId)
                            }
                        },
                        testTag = "enrollments-screen.enrollment-detail-screen.item"
                    )
                    // Uses the injected now, unlike the list screen, which calls canAbandon with
                    // the default current time.
                    if (enrollment.canAbandon(now)) {
                        RenderBlockButton(
                            text = "放弃执行",
                            onClick = { discardDialogVisible = true },
                            style = ButtonStyle.Text
                        )
                    }
                    // Always shown; it reuses onRetry, the same callback the error state uses.
                    RenderBlockButton(
                        text = "刷新验收进度",
                        onClick = onRetry,
                        style = ButtonStyle.Ghost
                    )
                    // The receipts header and card are emitted only when at least one receipt
                    // exists.
                    enrollment.receipts.takeIf { it.isNotEmpty() }?.let { receipts ->
                        SectionHeader("回执")
                        AppCard(
                            style = CardStyle.Flat,
                            testTag = "enrollments-screen.enrollment-detail-screen.card-2"
                        ) {
                            receipts.forEach { ReceiptRow(it) }
                        }
                    }
                }
            }

            else -> {
            }
        }
    }
}

/**
 * 中文说明：单条参与记录卡片：标题与状态标签、记录编号与时间、验收方式与奖励，点击查看详情。
 */
@Composable
private fun EnrollmentRecord(enrollment: EnrollmentDetail, onClick: () -> Unit) {
    AppCard(
        onClick = onClick,
        testTag = "enrollments-screen.enrollment-record.card",
        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)
    ) {
        val colors = AppTheme.colors
        val type = AppTheme.type
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
            verticalAlignment = Alignment.Top
        ) {
            ConfiguredText(
                text = enrollment.title,
                modifier = Modifier.weight(1f),
                color = colors.surfaceText,
                style = type.titleMedium
            )
            // ENROLLED gets a fixed list label instead of statusLabel; every other status shows
            // statusLabel, and the tone comes from toneOfEnrollment either way.
            noticeTag(
                text = if (enrollment.status == "ENROLLED") "待执行" else enrollment.statusLabel,
                tone = toneOfEnrollment(enrollment),
                testTag = "enrollments-screen.enrollment-record.tag"
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)
        ) {
            // The id and the creation time each take weight 1f, so they split the row evenly, with
            // the time right-aligned.
            ConfiguredText(
                text = "记录 " + enrollment.id,
                modifier = Modifier.weight(1f),
                color = colors.subtitle,
                style = type.bodySmall
            )
            ConfiguredText(
                text = formatDateTime(enrollment.createdAt),
                modifier = Modifier.weight(1f),
                color = colors.subtitle,
                textAlign = TextAlign.End,
                style = type.bodySmall
            )
        }
        // Any verifyMode other than MANUAL is labelled as automatic; the reward is always printed
        // here, even when it is zero, unlike the cancel dialog, which hides it.
        ConfiguredText(
            text = (if (enrollment.verifyMode == "MANUAL") "人工验收" else "自动验收") +
                " · " + formatCoinRange(enrollment.rewardAmount, enrollment.rewardMaxAmount) +
                " " + AppConfig.brandName,
            color = colors.subtitle,
            style = type.bodySmall
        )
        AppDivider()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ConfiguredText(
                text = "查看详情",
                color = colors.brand,
                style = type.bodySmall
            )
            ConfiguredIcon(
                imageVector = AppIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.brand
            )
        }
    }
}

/**
 * The verified flag picks the icon, its tint and the tag together: true gives a check, the success
 * colour and a Success tag; false gives a cross, the muted colour and a Danger tag.
 */
@Composable
internal fun ReceiptRow(receipt: EnrollmentReceipt) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().background(
            colors.surface, RoundedCornerShape(Dimens.radiusSmall)
        ).padding(Dimens.spacingMedium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ConfiguredIcon(
            imageVector = if (receipt.verified) AppIcons.checkCircle else AppIcons.xCircle,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (receipt.verified) colors.success else colors.muted
        )
        Spacer(Modifier.width(Dimens.spacingSmall))
        // Long ids are cut by shortenId; a 20-character id renders as its first 9 characters, an
        // ellipsis and its last 4.
        ConfiguredText(
            text = shortenId(receipt.receiptId),
            modifier = Modifier.weight(1f),
            color = colors.text,
            style = AppTheme.type.bodyLarge
        )
        noticeTag(
            text = if (receipt.verified) "结果成功" else "结果失败",
            tone = if (receipt.verified) Tone.Success else Tone.Danger,
            testTag = "enrollments-screen.receipt-row.tag"
        )
    }
}

/**
 * 中文说明：是否处于执行中且仍可放弃：未完成、允许取消，且截止时间未到（无法解析截止时间时视为可放弃）。
 */
fun EnrollmentDetail.canAbandon(now: Long = System.currentTimeMillis()): Boolean {
    // Only IN_PROGRESS enrolments can be abandoned; every other status returns false before the
    // deadline is examined.
    if (status != "IN_PROGRESS") return false
    // Both checks match only explicit values, so a null progress or a null completed or
    // cancellable flag does not block abandoning.
    if (progress?.completed == true) return false
    if (progress?.cancellable == false) return false
    // progress.deadline is preferred over executeDeadline, and when parseInstant yields null the
    // function returns true.
    val deadline = DateFormatter.parseInstant(progress?.deadline ?: executeDeadline) ?: return true
    // Strictly later than now: with now at 1000 and a deadline at epoch millisecond 2000 it
    // returns true, while a deadline of exactly 1000 returns false.
    return deadline.toEpochMilli() > now
}

/**
 * Maps a status to its tag tone; any status not listed, IN_PROGRESS included, falls back to Muted.
 */
private fun toneOfEnrollment(enrollment: EnrollmentDetail): Tone = when (enrollment.status) {
    "PENDING_REVIEW", "ENROLLED", "SUBMITTED", "RETURNED" -> Tone.Brand
    "ENROLLMENT_REJECTED", "REJECTED" -> Tone.Danger
    "APPROVED" -> Tone.Success
    else -> Tone.Muted
}

/** 中文说明：筛选下标对应的状态键，0（全部）及越界时为 null。 */
private fun statusKeyAt(index: Int): String? =
    listOf(null, "IN_PROGRESS", "SUBMITTED", "RETURNED", "APPROVED", "REJECTED").getOrNull(index)

/** 中文说明：过长的编号只保留首尾，中间以省略号连接。 */
fun shortenId(id: String, head: Int = 9, tail: Int = 4): String =
    if (id.length > head + tail + 1) id.take(head) + "…" + id.takeLast(tail) else id

/** Status key of a filter chip, as the list view model asks for it. */
internal fun filterLabelAt(index: Int): String? = statusKeyAt(index)

/** One record card, under the name the list items call. */
@Composable
internal fun EnrollmentRecordCard(enrollment: EnrollmentDetail, onClick: () -> Unit) = EnrollmentRecord(enrollment, onClick)

/** 申诉：填写理由后提交，成功后刷新详情。 */
@Composable
internal fun AppealSection(executionId: String, api: TaskApi, onRefresh: () -> Unit) {
    // Read during composition, because the coroutine launched below runs outside it.
    val message = LocalAppMessage.current
    val scope = rememberCoroutineScope()
    // Both holders are keyed on executionId, so switching executions starts from an empty reason
    // and an idle button.
    val reason = remember(executionId) { mutableStateOf("") }
    val submitting = remember(executionId) { mutableStateOf(false) }
    AppTextField(
        value = reason.value,
        onValueChange = { reason.value = it.take(500) },
        placeholder = "请说明申诉理由",
        label = "申诉",
        enabled = !submitting.value,
    )
    // The flag is set before the coroutine is launched, so the button is disabled in the same
    // frame; it stays enabled only with a non-blank reason and no submit running, and
    // AppealSubmitAction receives both holders along with onRefresh.
    AppBlockButton(
        text = "提交申诉",
        onClick = {
            submitting.value = true
            scope.launch { AppealSubmitAction(api, executionId, message, onRefresh, reason, submitting) }
        },
        variant = ButtonStyle.Outline,
        enabled = reason.value.isNotBlank() && !submitting.value,
        loading = submitting.value,
    )
}

/** 报名资料：普通字段只标明已提交，私密字段需说明原因后逐项查看。 */
@Composable
private fun EnrollmentFieldsSection(executionId: String, fields: List<TaskEnrollmentField>, api: TaskApi) {
    // Fetched values, error and loading state are keyed on executionId; the reason holder is
    // remembered without a key, starts from a fixed default text and is handed to every fetch.
    val scope = rememberCoroutineScope()
    val values = remember(executionId) { mutableStateMapOf<String, String>() }
    val reason = remember { mutableStateOf("核对报名资料") }
    val error = remember(executionId) { mutableStateOf<String?>(null) }
    val loading = remember(executionId) { mutableStateOf(false) }
    SectionHeader("报名资料")
    // Each field shows a fixed placeholder until values has an entry under field.code, and from
    // then on the value replaces the placeholder and the View button is no longer drawn.
    fields.forEach { field ->
        KeyValueRow(label = field.title, value = values[field.code] ?: "已提交")
        if (values[field.code] == null) {
            // One shared loading flag disables every View button while any fetch runs; the request
            // object carries the execution id under "id", and field.code is passed in two argument
            // positions.
            AppButton(
                text = "查看",
                onClick = {
                    loading.value = true
                    scope.launch { FetchFieldValueAction(api, JSONObject().put("id", executionId), field.code, values, field.code, reason, error, loading) }
                },
                variant = ButtonStyle.Text,
                size = ButtonSize.Sm,
                enabled = !loading.value,
            )
        }
    }
    // The error text held in the state, if any, is shown once below all fields in the danger
    // colour.
    error.value?.let { ConfiguredText(it, color = AppTheme.colors.danger, style = AppTheme.type.caption) }
}
