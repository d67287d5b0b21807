/*
 * Renders the task list screen from a TaskListState: a statistics card, system task shortcuts, an
 * optional coupon entry, type filter tabs and a paged list of task cards, plus loading, error and
 * empty states. TaskListScreen only reads the state and reports user actions and lifecycle events
 * upward through its lambdas, such as onLoadMore, onRefresh, onResume and onConsumeMessage.
 * Several list sections are built by item classes, such as TaskCardsItem, FilterTabsItem,
 * ListStateItem and FillScreenContent, whose content is invoked in the caller's scope. TaskScreens
 * re-exports the private card composables under other names. Task-related sections appear only
 * while the Task capability flag is enabled.
 */
package app.ui.task

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import app.components.AppCard
import app.ui.components.AppIcon
import app.components.AppIconButton
import app.components.AppIcons
import app.components.AppNavBar
import app.components.FeatureTile
import app.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.Tone
import app.components.coinDetailsModifier
import app.components.formatCompactInt
import app.components.formatCompactRange
import app.components.formatRange
import app.components.pageWidth
import app.components.pressable
import app.components.stableItemKey
import app.config.AppConfig
import app.format.DateFormatter
import app.locals.AppLocals
import app.model.CapabilityKind
import app.model.TaskItem
import app.theme.AppTheme
import app.theme.Dimens

/**
 * Shows three figures in equal-width columns: enrollment total, count awaiting acceptance and the
 * wallet balance. Each figure falls back to "—" until its data has loaded. The first two also show
 * "—" whenever the Task capability is off. The third column's label appends the configured brand
 * name.
 */
@Composable
internal fun TaskStatistics(
    state: TaskListState,
    onOpenRecords: () -> Unit,
    onOpenWallet: () -> Unit
) {
    val taskEnabled = state.flags.isEnabled(CapabilityKind.Task)
    // In the second pair the elvis belongs to the else branch, so an enabled task feature with a
    // null awaitingReward still shows "—" rather than "null".
    val stats = listOf(
        Pair(if (taskEnabled && state.enrollmentsLoaded) "${state.enrollmentTotal}" else "—", "参与记录"),
        Pair(if (!taskEnabled) "—" else state.awaitingReward?.toString() ?: "—", "待验收"),
        Pair(if (state.walletLoaded) formatCompactInt(state.wallet.balance) else "—", "今日${AppConfig.current.brandName}")
    )
    AppCard(
        padding = PaddingValues(vertical = Dimens.spacing12),
        testTag = "task-list-screen.task-statistics.card"
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Columns are told apart by position: index 2 is the wallet column, always enabled and
            // wired to onOpenWallet. Indexes 0 and 1 call onOpenRecords and are clickable only
            // while Task is enabled, so reordering the list changes which column opens the wallet.
            stats.forEachIndexed { index, stat ->
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier
                        .weight(1f)
                        .pressable(
                            onClick = if (index == 2) onOpenWallet else onOpenRecords,
                            enabled = index == 2 || taskEnabled
                        )
                        .heightIn(min = Dimens.minTouchTarget)
                        .padding(horizontal = Dimens.spacing4),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
                ) {
                    app.ui.components.ConfiguredText(
                        stat.first,
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.type.valueStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    app.ui.components.ConfiguredText(
                        stat.second,
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.type.labelStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // A divider follows every column except the last, so the three stats get two
                // dividers.
                if (index < stats.lastIndex) {
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .height(Dimens.spacing24)
                            .background(AppTheme.colors.divider)
                    )
                }
            }
        }
    }
}

/**
 * The tile draws only the title and icon. The subtitle and action text are joined with the title
 * into the content description, so screen readers announce all three.
 */
@Composable
private fun SystemTaskShortcut(action: SystemEntry, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    FeatureTile(
        title = action.title,
        icon = action.icon,
        tint = colors.accent,
        background = colors.accentSoft,
        onClick = action.onClick,
        modifier = modifier.semantics {
            contentDescription = "${action.title}，${action.subtitle}，${action.action}"
        }
    )
}

/**
 * Delegates to CouponEntryCard. The list adds it only when the Coupon capability is enabled.
 */
@Composable
private fun TaskEntryCard(onClick: () -> Unit) {
    app.ui.components.CouponEntryCard(onClick = onClick)
}

/**
 * Maps the enrollment state string to a chip tone, and any unlisted state falls back to Muted.
 * "available" also maps to Brand, although TaskCard never draws a status chip for that state.
 */
private fun TaskItem.statusColor(): Tone = when (enrollState) {
    "enrolled" -> Tone.Brand
    "rewarded" -> Tone.Success
    "rejected" -> Tone.Danger
    "available" -> Tone.Brand
    else -> Tone.Muted
}

/**
 * A batch deadline wins over everything. Its label depends on whether the task has an issueId
 * ("this batch" versus "latest batch"). Without one, only APPLICATION admission tasks show their
 * enrollment end. Every other case returns null, which TaskCard reads as "no deadline line".
 */
internal fun TaskItem.deadlineText(): String? {
    issueDeadline?.let { return (if (issueId != null) "本批截止" else "最近批次截止") + " ${it.formatDate()}" }
    return if (admissionMode == "APPLICATION") enrollEndAt?.let { "报名截止 ${it.formatDate()}" } else null
}

/**
 * Compact form of the reward range, used for the visible text. TaskCard passes the full
 * formatRange text to coinDetailsModifier separately.
 */
internal fun TaskItem.rewardText(): String = formatCompactRange(rewardAmount, rewardMaxAmount)
/**
 * Deadlines arrive as strings and are formatted for display only here.
 */
private fun String.formatDate(): String = DateFormatter.format(this)

/**
 * Stacks up to five parts top to bottom: a meta line, an icon with title and summary, a row of
 * chips and the reward, the deadline, and a rejection note. The first, fourth and fifth parts
 * appear only when their data is present.
 */
@Composable
internal fun TaskCard(
    task: TaskItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false
) {
    val colors = AppTheme.colors
    AppCard(
        modifier = modifier,
        onClick = onClick,
        testTag = "task-list-screen.task-card.card",
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing12)
    ) {
        // The meta line appears only when the type name is non-blank. It joins the type name,
        // platform and the second value of the first typeSummary pair, dropping blanks, so
        // "Survey", "" and "Online" become "Survey · Online".
        if (task.taskTypeName.isNotBlank()) {
            app.ui.components.ConfiguredText(
                listOf(task.taskTypeName, task.platform, task.typeSummary.firstOrNull()?.second.orEmpty()).filter {
                    it.isNotBlank()
                }.joinToString(" · "),
                color = colors.textSecondary,
                style = AppTheme.type.bodyStyle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12)) {
            // The icon tile's corner radius comes from the brand style's "input_radius" dimension,
            // so it tracks the branding rather than a fixed value.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        colors.accentSoft,
                        RoundedCornerShape(AppLocals.brandStyle.current.pageState.dimension("input_radius").dp)
                    ),
                contentAlignment = Alignment.Center
            ) { app.ui.components.ConfiguredIcon(AppIcons.checklist, null, modifier = Modifier.size(21.dp), tint = colors.accent) }
            androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Dimens.spacing4)) {
                app.ui.components.ConfiguredText(
                    task.title,
                    color = colors.textStrong,
                    style = AppTheme.type.titleStyle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Fallback chain for the summary: signupRequirements if non-blank, else a
                // non-null, non-blank description, else acceptanceStandard. If acceptanceStandard
                // is also blank, admissionLabel is used.
                app.ui.components.ConfiguredText(
                    text = task.signupRequirements.ifBlank { task.description?.ifBlank { null } ?: task.acceptanceStandard.ifBlank { task.admissionLabel } },
                    color = colors.textSecondary,
                    style = AppTheme.type.bodyStyle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8)
        ) {
            // Only acceptanceMode "PROVIDER" gets the automatic-acceptance chip. Any other value,
            // including an unknown one, shows the manual-review chip.
            if (task.acceptanceMode == "PROVIDER") {
                app.ui.components.StateChip("自动验收", Tone.Muted, testTag = "task-list-screen.task-card.tag")
            } else {
                app.ui.components.StateChip("人工审核", Tone.Muted, testTag = "task-list-screen.task-card.tag")
            }
            // The status chip is drawn for every enrollment state except "available", colored by
            // statusColor.
            if (task.enrollState != "available") app.ui.components.StateChip(task.statusLabel, task.statusColor(), testTag = "task-list-screen.task-card.tag-2")
            // The reward takes the row's remaining width and aligns to the end, pushing it to the
            // right edge after the chips.
            app.ui.components.ConfiguredText(
                text = "+${task.rewardText()} ${AppConfig.current.brandName}",
                modifier = Modifier.weight(1f).coinDetailsModifier("${task.rewardAmount.formatRange(task.rewardMaxAmount)} ${AppConfig.current.brandName}"),
                color = colors.accentStrong,
                style = AppTheme.type.titleStyle,
                textAlign = TextAlign.End
            )
        }
        val deadline = task.deadlineText()
        if (deadline != null) {
            app.ui.components.ConfiguredText(deadline, color = colors.textSecondary, style = AppTheme.type.bodyStyle)
        }
        // The note appears only when the enrollment has a non-blank rejectReason. It turns to the
        // danger color only for RETURNED or ENROLLMENT_REJECTED enrollments and stays secondary
        // text otherwise.
        task.enrollment?.rejectReason?.takeIf { it.isNotBlank() }?.let {
            app.ui.components.ConfiguredText(
                "报名审核意见：$it",
                color = if (task.enrollment?.status in listOf("RETURNED", "ENROLLMENT_REJECTED")) colors.danger else colors.textSecondary,
                style = AppTheme.type.bodyStyle
            )
        }
    }
}

/**
 * Callers may omit most handlers. onOpenWallet defaults to onPlayReward, onSearchText defaults to
 * opening enrollments, and a null onSearch or onBack hides that control in the nav bar.
 */
@Composable
internal fun TaskListScreen(
    state: TaskListState,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onOpenTask: (TaskItem) -> Unit,
    onOpenEnrollments: () -> Unit,
    onRetry: () -> Unit,
    onOpenSignIn: () -> Unit,
    onSign: () -> Unit,
    onOpenReading: () -> Unit,
    onOpenInvite: () -> Unit,
    onPlayReward: () -> Unit,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier,
    onResume: () -> Unit = {},
    onOpenWallet: () -> Unit = onPlayReward,
    onSearch: (() -> Unit)? = null,
    onOpenCoupon: () -> Unit = {},
    onSearchText: (String) -> Unit = { _ -> onOpenEnrollments() },
    onTypeSelected: (String?) -> Unit = {},
    onBack: (() -> Unit)? = null,
    onOpenRecords: () -> Unit = {}
) {
    val dimens = AppTheme.dimens
    val colors = AppTheme.colors
    val brandStyle = AppLocals.brandStyle.current
    // The gap between list items uses the "task" page's own item_gap when set, falling back to the
    // shared page-state item_gap.
    val itemGap = brandStyle.pageStyle("task").dimension("item_gap", brandStyle.pageState.dimension("item_gap")).dp
    val listState = rememberLazyListState()
    val messenger = LocalAppMessage.current
    // Starts true so the first ON_RESUME is swallowed. Because it is kept with rememberSaveable,
    // it stays false after recreation such as rotation, so the resume that follows recreation does
    // call onResume.
    val resumed = rememberSaveable { mutableStateOf(true) }
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose instead of lingering on its lifecycle.
    DisposableEffect(owner) {
        // The first resume after entering the screen is skipped; later resumes call onResume.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (resumed.value) resumed.value = false else onResume()
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Shows each message through the app messenger and then reports it consumed. While
    // state.message stays the same value, the effect does not run again, so clearing it is left to
    // onConsumeMessage.
    LaunchedEffect(state.message) {
        state.message?.let {
            messenger.show(it)
            onConsumeMessage()
        }
    }
    Column(
        modifier = modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        val pageStyle = brandStyle.pageStyle("task")
        // The search button appears only when onSearch is given. The enrollments button is always
        // present.
        AppNavBar(
            title = pageStyle.title,
            subtitle = pageStyle.subtitle,
            onBack = onBack,
            testTag = "task-list-screen.task-list-screen.header",
            actionHandlers = mapOf("search" to onSearch),
            trailingContent = {
                if (onSearch != null) {
                    AppIconButton(AppIcons.search, "搜索任务", onSearch)
                }
                AppIconButton(AppIcons.checklist, "我的报名", onOpenEnrollments)
            }
        )
        RefreshBox(
            loading = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            // Branch order decides the screen. The skeleton shows only during the very first load,
            // and the full-screen error only when nothing has loaded yet. Once anything has
            // loaded, the list stays visible even while refreshing or after a later error.
            when {
                state.loading && !state.loaded -> {
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier.pageWidth().padding(
                            start = dimens.startPad,
                            top = dimens.topPad,
                            end = dimens.endPad,
                            bottom = dimens.topPad
                        ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        PageSkeleton(AppIcon.Task)
                    }
                }
                state.error != null && !state.loaded -> {
                    ScrollColumn {
                        // FillScreenContent renders the retry layout inside the scroll column's
                        // own scope.
                        FillScreenContent(state, onRetry).content(this)
                    }
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.pageWidth().fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            start = dimens.startPad,
                            top = dimens.topPad,
                            end = dimens.endPad,
                            bottom = dimens.bottomPad
                        ),
                        verticalArrangement = Arrangement.spacedBy(itemGap)
                    ) {
                        // Fixed string keys keep each section's identity stable across
                        // recompositions and when conditional sections appear or disappear.
                        item("task-statistics") {
                            TaskStatistics(state, onOpenEnrollments, onOpenRecords)
                        }
                        item("system-tasks") {
                            TaskCardsRow(
                                state = state,
                                onOpenSignIn = onOpenSignIn,
                                onOpenInvite = onOpenInvite,
                                onOpenReading = onOpenReading,
                                onPlayReward = onOpenWallet
                            )
                        }
                        // The coupon entry is inserted only when the Coupon capability is on.
                        // Otherwise the list moves straight from the shortcuts to the filters.
                        if (state.flags.isEnabled(CapabilityKind.Coupon)) {
                            item("money-entry") { TaskEntryCard(onOpenCoupon) }
                        }
                        // Filter tabs need both the Task capability and at least one task type.
                        // With no types there is nothing to filter, so the row is omitted.
                        if (state.flags.isEnabled(CapabilityKind.Task) && state.taskTypes.isNotEmpty()) {
                            item("task-types") {
                                FilterTabs(state, onTypeSelected)
                            }
                        }
                        when {
                            // The inline loading item takes precedence over the error item. The
                            // error item shows only when there are no tasks to display. If tasks
                            // are already present, the loading item and the task cards can show
                            // together.
                            state.flags.isEnabled(CapabilityKind.Task) && state.loading -> item("tasks-loading") {
                                TaskListSingletons.iconItemLambda(this)
                            }
                            state.flags.isEnabled(CapabilityKind.Task) && state.error != null && state.tasks.isEmpty() -> item("tasks-error") {
                                ListStateBlock(state, onRetry)
                            }
                        }
                        // Task keys come from stableItemKey with the id and index. The footer is
                        // always appended after the last task so paging can continue.
                        if (state.flags.isEnabled(CapabilityKind.Task) && state.tasks.isNotEmpty()) {
                            item("group-tasks") { TaskListSingletons.headerLambda(this) }
                            itemsIndexed(state.tasks, key = { index, task -> stableItemKey(task.id, index) }) { _, task ->
                                TaskCard(
                                    task = task,
                                    onClick = { onOpenTask(task) }
                                )
                            }
                            item { LoadMoreStatus(state, onLoadMore) }
                        }
                        // These conditions exclude both the loading and error items above, so at
                        // most one of loading, error and empty appears at a time.
                        if (state.flags.isEnabled(CapabilityKind.Task) && !state.loading && state.error == null && state.tasks.isEmpty()) {
                            item("empty-tasks") { TaskListSingletons.emptyLambda(this) }
                        }
                    }
                }
            }
        }
    }
}

/** The task list's pieces under the names the item classes call. */
internal object TaskScreens {
    @Composable
    fun showSystemTaskShortcut(entry: SystemEntry, modifier: Modifier = Modifier) = SystemTaskShortcut(entry, modifier)

    @Composable
    fun showTaskEntryCard(onClick: () -> Unit) = TaskEntryCard(onClick)

    /**
     * The second callback drives the first two statistic columns, and the third drives the wallet
     * column.
     */
    @Composable
    fun showTaskStatistics(state: TaskListState, onSignIn: () -> Unit, onInvite: () -> Unit) = TaskStatistics(state, onSignIn, onInvite)

    @Composable
    fun renderTaskCard(item: TaskItem, onClick: () -> Unit) = TaskCard(item, onClick)
}

/**
 * Must be called from inside a lazy list item, because it renders TaskCardsItem's content with the
 * caller's LazyItemScope.
 */
@Composable
internal fun LazyItemScope.TaskCardsRow(
    state: TaskListState,
    onOpenSignIn: () -> Unit,
    onOpenInvite: () -> Unit,
    onOpenReading: () -> Unit,
    onPlayReward: () -> Unit,
) = TaskCardsItem(state, onOpenSignIn, onOpenInvite, onOpenReading, onPlayReward).content(this)

/**
 * Builds a FilterTabsItem from the state and renders it in the current item scope. The selected
 * type, or null, is passed through onSelect.
 */
@Composable
internal fun LazyItemScope.FilterTabs(state: TaskListState, onSelect: (String?) -> Unit) = FilterTabsItem(state, onSelect).content(this)

/**
 * Builds a ListStateItem for the inline error block and renders it in the current item scope, with
 * onRetry as its retry action.
 */
@Composable
internal fun LazyItemScope.ListStateBlock(state: TaskListState, onRetry: () -> Unit) = ListStateItem(state, onRetry).content(this)

/** The list footer: loads the next page when it comes into view, or offers a retry. */
@Composable
internal fun LoadMoreStatus(state: TaskListState, onLoadMore: () -> Unit) =
    PaginationFooter(state.hasMore, state.loadingMore, state.pageError, state.page, onLoadMore)
