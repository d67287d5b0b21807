/*
 * Renders the sign-in page in Compose: a nav bar, then a loading skeleton, the scrollable sign-in
 * content inside pull-to-refresh, or an error state, plus three overlays. All data arrives in a
 * SignInState, and every user action leaves through a callback. The only state kept here is which
 * overlay is open: the month calendar dialog, the rules sheet, or the makeup dialog for a chosen
 * date. These flags are held in rememberSaveable so they survive recreation. The calendar dialog
 * builds a header, a weekday row and a Monday-first grid from SignInCalendar, and the rules sheet
 * reads reward tiers and bonus settings from SignInStatus, with titles, cell radius and density
 * taken from the "sign_in" brand-style page.
 */
package app.ui.signin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.config.AppConfig
import app.locals.LocalBrandStyle
import app.model.BrandStyle
import app.model.JsonWrapper
import app.model.SignInBonus
import app.model.SignInCalendar
import app.model.SignInDay
import app.model.SignInStatus
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppBottomSheet
import app.ui.components.AppDialog
import app.ui.components.AppIcon
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppSheetActions
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.ErrorState
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import app.ui.components.RenderBlockButton
import app.ui.components.RenderButton
import app.ui.components.ScrollColumn
import app.ui.components.coinDetailsModifier
import app.ui.components.formatCompactInt
import app.ui.components.formatInt
import app.ui.components.pressable
import app.ui.components.tappable
import java.time.LocalDate

/**
 * Column headers for the calendar grid, Monday through Sunday; the leading-blank count in
 * SignInCalendarGrid assumes this order, so the two must change together.
 */
private val weekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * Stateless screen that renders state and reports actions through callbacks: onShiftMonth receives
 * -1 or 1 from the calendar arrows, onMakeup receives the date string of the day confirmed for
 * makeup, and onConsumeMessage is called after a queued message has been shown.
 */
@Composable
@Suppress("FunctionName")
fun SignInScreen(
    state: SignInState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSign: () -> Unit,
    onMakeup: (String) -> Unit,
    onShiftMonth: (Int) -> Unit,
    onRetryCalendar: () -> Unit,
    onRetry: () -> Unit,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier
) {
    val c = AppTheme.colors
    val t = AppTheme.typography
    val appMessage = LocalAppMessage.current
    // Brand-style values for this page; keys such as "page_title", "rules_title",
    // "calendar_density" and "calendar_radius" are read from it.
    val page = LocalBrandStyle.current.page("sign_in")
    // Overlay visibility lives here rather than in SignInState; rememberSaveable keeps an open
    // dialog or sheet open across configuration changes.
    var showCalendar by rememberSaveable { mutableStateOf(false) }
    var showRules by rememberSaveable { mutableStateOf(false) }
    // Date string of the day picked for makeup; a non-null value is what shows the makeup dialog.
    var makeupDate by rememberSaveable { mutableStateOf<String?>(null) }
    val status = state.status
    val calendar = state.calendar
    // Day of month used to mark today in the calendar. It comes from status.today when that parses
    // as an ISO date, otherwise from the last calendar day not marked "future". For example, if
    // days 18 onward are "future", the fallback gives 17. When neither source is available it is
    // null, and only each day's own isToday flag marks today.
    val currentDay = status?.today?.let { text ->
        runCatching { LocalDate.parse(text).dayOfMonth }.getOrNull()
    } ?: calendar?.days?.lastOrNull { it.status != "future" }?.day
    // Fills the screen with the surface color and centers children horizontally, which also
    // centers the skeleton and the error state.
    Column(modifier.fillMaxSize().background(c.surface), horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar(
            title = page.requireString("page_title"),
            testTag = "sign-in-screen.sign-in-screen.header",
            onBack = onBack,
            trailing = {
                AppIconButton(
                    icon = AppIcons.Calendar,
                    contentDescription = "签到记录",
                    onClick = { showCalendar = true }
                )
            }
        )
        // Branches are checked in order. The skeleton appears only on first load while no status
        // exists yet. Once a status exists it stays on screen through later loads and errors, and
        // refresh progress shows inside RefreshBox. The error state is reached only with no status
        // and no loading, and falls back to a generic message when state.error is null.
        when {
            state.isLoading && status == null -> Column(Modifier.padding(20.dp)) {
                PageSkeleton(AppIcon.Calendar)
            }
            // weight(1f) gives the refreshable content all the height left under the nav bar.
            status != null -> RefreshBox(
                refreshing = state.isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                ScrollColumn(spacing = 0.dp) {
                    // The content reports a chosen makeup day by setting makeupDate, which opens
                    // the makeup dialog below, and opens the rules sheet through showRules.
                    SignInScrollContent(
                        status = status,
                        selectedDate = makeupDate,
                        isSigning = state.isSigning,
                        makingUpDate = state.makingUpDate,
                        onSign = onSign,
                        onSelectMakeup = { makeupDate = it },
                        onShowRules = { showRules = true }
                    )
                }
            }
            else -> ErrorState(state.error ?: "签到信息加载失败", onRetry, Modifier.fillMaxSize())
        }
    }
    // Placed after the Column so the dialog draws over the page; it can open even before status
    // loads, because the card handles a null calendar.
    if (showCalendar) {
        AppDialog(
            onDismiss = { showCalendar = false },
            testTag = "sign-in-screen.sign-in-screen.dialog",
            title = "签到记录",
            actions = {
                RenderBlockButton("关闭", onClick = { showCalendar = false }, style = ButtonStyle.Quiet)
            }
        ) {
            // Next-month navigation needs a known current year and a displayed month other than
            // the current one; the previous arrow is gated inside the card on a loaded calendar.
            SignInCalendarCard(
                year = state.yearOrDefault,
                month = state.monthOrDefault,
                calendar = calendar,
                selectedDay = currentDay,
                loading = state.isCalendarLoading,
                error = state.calendarError,
                canGoNext = state.currentYear > 0 && !state.isCalendarCurrent,
                onShiftMonth = onShiftMonth,
                onRetry = onRetryCalendar
            )
        }
    }
    // The sheet needs the status for its bonus and reward tiers, so it stays hidden while status
    // is null even if showRules is set.
    if (showRules && status != null) {
        SignInRulesSheet(status, onDismiss = { showRules = false })
    }
    // canMakeup re-checks the chosen date against the current status on each composition, so a
    // refresh that makes the day ineligible disables the confirm button without closing the
    // dialog.
    makeupDate?.let { day ->
        val canMakeup = status?.days?.any { it.date == day && it.canMakeup } == true
        // Confirming clears makeupDate before calling onMakeup, so the dialog closes at once. The
        // button is enabled only when the day is eligible, no other makeup is running and today's
        // sign-in is not in progress.
        AppDialog(
            onDismiss = { makeupDate = null },
            testTag = "sign-in-screen.sign-in-screen.dialog",
            title = "补签 ${day.formatDateLabel()}",
            actions = {
                RenderBlockButton(
                    "展示广告并补签",
                    onClick = {
                        makeupDate = null
                        onMakeup(day)
                    },
                    enabled = canMakeup && state.makingUpDate == null && !state.isSigning
                )
                RenderBlockButton("暂不补签", onClick = { makeupDate = null }, style = ButtonStyle.Quiet)
            }
        ) {
            ConfiguredText("先展示一次广告，实际展示成功后即可补签，无需完整观看。", color = c.textPrimary, style = t.hint)
            // Shows the raw date string, while the dialog title uses the formatted month-day
            // label.
            ConfiguredText("补签日期：$day", color = c.textSecondary, style = t.body)
        }
    }
    // LaunchedEffect is keyed on the message, so each new message is shown once through the app
    // message host and then cleared through onConsumeMessage; recompositions that carry the same
    // message do not restart it.
    state.message?.let { message ->
        LaunchedEffect(message) {
            appMessage.show(message)
            onConsumeMessage()
        }
    }
}

/** The sign-in screen under the name and callback names the sign-in route uses. */
@Composable
fun signInScreen(
    state: SignInState,
    onNavigateBack: () -> Unit,
    onRefresh: () -> Unit,
    onClaimTodayReward: () -> Unit,
    onSignIn: (String) -> Unit,
    onPageChanged: (Int) -> Unit,
    onCheckStatus: () -> Unit,
    onStartObserving: () -> Unit,
    onClearSignInResult: () -> Unit,
) = SignInScreen(state, onNavigateBack, onRefresh, onClaimTodayReward, onSignIn, onPageChanged, onCheckStatus, onStartObserving, onClearSignInResult)

/**
 * Body of the calendar dialog: a header with month arrows, a weekday row, then a skeleton while
 * loading, an error block when no calendar is loaded, or the grid with a signed-day count. An
 * error that arrives while an older calendar is still held is shown under that grid, so the stale
 * data stays visible.
 */
@Composable
@Suppress("FunctionName")
private fun SignInCalendarCard(
    year: Int,
    month: Int,
    calendar: SignInCalendar?,
    selectedDay: Int?,
    loading: Boolean,
    error: String?,
    canGoNext: Boolean,
    onShiftMonth: (Int) -> Unit,
    onRetry: () -> Unit
) {
    val c = AppTheme.colors
    val t = AppTheme.typography
    Column {
        // The title falls back to a generic label until both year and month are positive, and both
        // arrows are disabled during loading.
        CalendarHeader(
            title = if (year > 0 && month > 0) "$year 年 $month 月" else "签到月历",
            canGoPrevious = !loading && calendar != null,
            canGoNext = !loading && canGoNext,
            onShiftMonth = onShiftMonth
        )
        Row(Modifier.fillMaxWidth()) {
            weekdayLabels.forEach { label ->
                ConfiguredText(
                    label,
                    modifier = Modifier.weight(1f),
                    color = c.textPrimary,
                    textAlign = TextAlign.Center,
                    style = t.caption
                )
            }
        }
        Spacer(Modifier.height(Dimens.spacingSm))
        // Loading takes precedence over both the calendar and the error, so a retry or month shift
        // replaces the current grid with the skeleton.
        if (loading) {
            PageSkeleton(AppIcon.Calendar)
        } else if (calendar == null) {
            CalendarError(error, onRetry)
        } else {
            SignInCalendarGrid(calendar, selectedDay)
            // Counts days with the signed flag; zero switches to the no-records text instead of a
            // count of 0.
            val signedCount = calendar.days.count { it.signed }
            ConfiguredText(
                if (signedCount == 0) "本月暂无签到记录" else "本月已签到 $signedCount 天",
                modifier = Modifier.padding(top = Dimens.spacingSm),
                color = c.textPrimary,
                style = t.body
            )
            if (error != null) {
                CalendarError(error, onRetry)
            }
        }
    }
}

/**
 * Header row with the previous arrow, a centered single-line month title and the next arrow; the
 * arrows call onShiftMonth with -1 and 1.
 */
@Composable
@Suppress("FunctionName")
private fun CalendarHeader(
    title: String,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    onShiftMonth: (Int) -> Unit
) {
    val c = AppTheme.colors
    val t = AppTheme.typography
    Row(
        Modifier.fillMaxWidth().height(48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MonthArrow(AppIcons.ChevronLeft, "上个月", canGoPrevious, onClick = { onShiftMonth(-1) })
        ConfiguredText(
            title,
            modifier = Modifier.weight(1f),
            color = c.textSecondary,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = t.title.copy(fontWeight = FontWeight.SemiBold)
        )
        MonthArrow(AppIcons.ChevronRight, "下个月", canGoNext, onClick = { onShiftMonth(1) })
    }
}

/**
 * Month arrow button. When disabled it gets no click handler and a null content description, so it
 * is neither tappable nor announced, and its icon uses the disabled tint.
 */
@Composable
@Suppress("FunctionName")
private fun MonthArrow(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val c = AppTheme.colors
    Box(
        Modifier.size(Dimens.iconButtonSize).then(if (enabled) Modifier.pressable(onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        ConfiguredIcon(
            icon,
            if (enabled) contentDescription else null,
            Modifier.size(20.dp),
            tint = if (enabled) c.textPrimary else c.textDisabled
        )
    }
}

/**
 * Monday-first month grid. Each cell is a day or a blank, padded to whole weeks and split into
 * rows of seven; "future" days become blanks, so they keep their slot but show nothing. Signed
 * days get a primary-colored rounded background and a check mark, and each day merges its children
 * into one accessibility label with date, optional today marker and signed state.
 */
@Composable
@Suppress("FunctionName")
private fun SignInCalendarGrid(calendar: SignInCalendar, selectedDay: Int?) {
    // Leading blanks align the first day with its weekday column (Monday first)
    val cells = buildList<SignInDay?> {
        // (firstWeekday + 6) % 7 counts the blanks before day 1: 1 gives none, 7 gives six and 0
        // also gives six. For example, firstWeekday 3 with 30 days gives 2 blanks, 32 cells padded
        // to 35, so five weeks.
        repeat((calendar.firstWeekday + 6) % 7) { add(null) }
        addAll(calendar.days.map { if (it.status == "future") null else it })
        // Trailing blanks keep every week at seven cells, so each weight(1f) box in the last row
        // has the same width as those above.
        while (size % 7 != 0) add(null)
    }
    val c = AppTheme.colors
    val t = AppTheme.typography
    val page = LocalBrandStyle.current.page("sign_in")
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingXs)
    ) {
        cells.chunked(7).forEach { week ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Each cell takes equal width with a minimum height of 36.dp when calendar_density
                // is "compact" and 44.dp otherwise; a blank cell still renders an empty box to
                // hold its slot.
                week.forEach { day ->
                    Box(
                        Modifier.weight(1f)
                            .heightIn(min = if (page.requireString("calendar_density") == "compact") 36.dp else 44.dp)
                    ) {
                        if (day != null) {
                            // A day counts as today when its own flag says so or its day number
                            // equals selectedDay; this only changes the spoken description, not
                            // the drawing.
                            val isToday = day.isToday || day.day == selectedDay
                            val description = day.date.formatDateLabel() + "，" +
                                (if (isToday) "今天，" else "") +
                                (if (day.signed) "已签到" else "未签到")
                            Column(
                                Modifier.fillMaxSize()
                                    .background(
                                        if (day.signed) c.primary else Color.Transparent,
                                        RoundedCornerShape(page.requireFloat("calendar_radius").dp)
                                    )
                                    .semantics(mergeDescendants = true) { contentDescription = description },
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                ConfiguredText(
                                    day.day.toString(),
                                    color = if (day.signed) c.onPrimary else c.textPrimary,
                                    style = t.label
                                )
                                if (day.signed) {
                                    ConfiguredIcon(AppIcons.Check, null, Modifier.size(12.dp), tint = c.onPrimary)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Tappable one-line rule summary that is announced as a button and calls onClick. The left text
 * always says a broken streak restarts at day 1 and appends the makeup window only when it is
 * positive, so a value of 3 adds a segment naming 3 days. It ellipsizes to one line so the
 * brand-configured rules title and chevron on the right stay visible.
 */
@Composable
@Suppress("FunctionName")
internal fun SignInRuleLine(status: SignInStatus, onClick: () -> Unit) {
    val c = AppTheme.colors
    val t = AppTheme.typography
    val text = buildString {
        append("断签从第 1 天重算")
        if (status.makeupWindowDays > 0) {
            append(" · 补签窗口 ${status.makeupWindowDays} 天")
        }
    }
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 32.dp)
            .semantics { contentDescription = "签到规则" }
            .tappable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            ConfiguredIcon(AppIcons.Info, null, Modifier.size(14.dp), tint = c.textTertiary)
            ConfiguredText(
                text,
                modifier = Modifier.padding(start = Dimens.spacingXxs).weight(1f),
                color = c.textTertiary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = t.bodySmall
            )
        }
        ConfiguredText(
            LocalBrandStyle.current.page("sign_in").requireString("rules_title"),
            color = c.textPrimary,
            maxLines = 1,
            style = t.bodySmall.copy(fontWeight = FontWeight.SemiBold)
        )
        ConfiguredIcon(AppIcons.ChevronRight, null, Modifier.size(12.dp), tint = c.textPrimary)
    }
}

/**
 * Bottom sheet listing the sign-in rules and, when the status has reward tiers, a card of per-day
 * rewards. The bonus rule appears only when the streak bonus is enabled, and its text is built
 * from the threshold days and the min–max coin range.
 */
@Composable
@Suppress("FunctionName")
private fun SignInRulesSheet(status: SignInStatus, onDismiss: () -> Unit) {
    val c = AppTheme.colors
    val t = AppTheme.typography
    // Fewer reward cells per row when the system font is enlarged
    val perRow = if (LocalDensity.current.fontScale >= 1.3f) 4 else 7
    AppBottomSheet(
        onDismiss = onDismiss,
        title = LocalBrandStyle.current.page("sign_in").requireString("rules_title"),
        testTag = "sign-in-screen.sign-in-rules-sheet.sheet"
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacingSm)) {
            RuleItem("每天签到一次，连续天数按北京时间（+08）累计。")
            RuleItem("中断后从第 1 天重新计算；连续天数超过阶梯档数时，按最后一档发放。")
            RuleItem("补签窗口内的漏签需先展示广告，展示成功即可补签；补签后连签天数顺延重算，已发奖励不重复发放。")
            if (status.streakBonus.enabled) {
                RuleItem(
                    "每段连签首次达到" + status.streakBonus.thresholdDays +
                        "天额外结算一次，随机范围" + status.streakBonus.minReward + "–" +
                        status.streakBonus.maxReward + " " + AppConfig.coinName +
                        "；断签后重新累计，历史达标不追补。"
                )
            }
            RuleItem("实发金额受营销规则影响，以服务端记录为准；奖励进入" + AppConfig.coinName + "可用余额。")
        }
        // Guarding on isNotEmpty is what lets the header below read rewards.last().
        if (status.rewards.isNotEmpty()) {
            Spacer(Modifier.height(Dimens.spacingMd))
            Column(
                Modifier.fillMaxWidth()
                    .background(c.surfaceMuted, RoundedCornerShape(Dimens.radiusLg))
                    .padding(Dimens.cardPadding)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    ConfiguredText(
                        "连续签到奖励",
                        modifier = Modifier.weight(1f),
                        color = c.textSecondary,
                        style = t.body.copy(fontWeight = FontWeight.SemiBold)
                    )
                    // Shows the tier count, and shows the last tier's amount as the highest.
                    ConfiguredText(
                        "共 " + status.rewards.size + " 档，最高 +" + formatCompactInt(status.rewards.last()),
                        color = c.textTertiary,
                        maxLines = 1,
                        style = t.caption
                    )
                }
                Spacer(Modifier.height(Dimens.spacingSm))
                // Counts across all rows so labels continue from row to row: 10 tiers at 7 per row
                // give one row labelled days 1–7 and one labelled 8–10. It restarts at 0 whenever
                // this block recomposes.
                var dayIndex = 0
                status.rewards.chunked(perRow).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingXs)
                    ) {
                        // Each cell has weight(1f), so a short last row spreads its few cells
                        // across the full width, making them wider than the cells above.
                        row.forEach { amount ->
                            dayIndex++
                            Column(
                                Modifier.weight(1f)
                                    .background(c.surfaceSubtle, RoundedCornerShape(Dimens.radiusSm))
                                    .padding(horizontal = 1.dp, vertical = 6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                ConfiguredText(
                                    "第" + dayIndex + "天",
                                    color = c.textTertiary,
                                    maxLines = 1,
                                    style = t.caption.copy(fontSize = 8.sp, lineHeight = 10.sp)
                                )
                                // The visible text uses the compact number form, while
                                // coinDetailsModifier receives the full formatted amount with the
                                // coin name.
                                ConfiguredText(
                                    "+" + formatCompactInt(amount),
                                    modifier = Modifier.coinDetailsModifier(
                                        "+" + formatInt(amount) + " " + AppConfig.coinName
                                    ),
                                    color = c.textPrimary,
                                    maxLines = 1,
                                    style = t.bodySmall.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(Dimens.spacingXs))
                }
            }
        }
        AppSheetActions {
            RenderBlockButton("关闭", onClick = onDismiss)
        }
    }
}

/**
 * Bullet row for one rule: a 5.dp dot pushed down 7.dp to sit beside the first text line, then the
 * text taking the remaining width.
 */
@Composable
@Suppress("FunctionName")
private fun RuleItem(text: String) {
    val c = AppTheme.colors
    val t = AppTheme.typography
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSm),
        verticalAlignment = Alignment.Top
    ) {
        Box(Modifier.padding(top = 7.dp).size(5.dp).background(c.bullet, CircleShape))
        ConfiguredText(text, modifier = Modifier.weight(1f), color = c.textPrimary, style = t.body)
    }
}

/**
 * Error block for the calendar only: an icon, a headline, a note that sign-in and rewards are
 * unaffected, a small outline retry button wired to onRetry, and, when given, the error text
 * capped at two lines.
 */
@Composable
@Suppress("FunctionName")
private fun CalendarError(error: String?, onRetry: () -> Unit) {
    val c = AppTheme.colors
    val t = AppTheme.typography
    Column(
        Modifier.fillMaxWidth().padding(vertical = Dimens.spacingLg),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(40.dp).background(c.surfaceMuted, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            ConfiguredIcon(AppIcons.Calendar, null, Modifier.size(20.dp), tint = c.textPrimary)
        }
        Spacer(Modifier.height(Dimens.spacingSm))
        ConfiguredText(
            "月历加载失败",
            color = c.textSecondary,
            style = t.subtitle.copy(fontWeight = FontWeight.SemiBold)
        )
        ConfiguredText(
            "签到与奖励不受影响",
            modifier = Modifier.padding(top = 1.dp),
            color = c.textTertiary,
            style = t.bodySmall
        )
        Spacer(Modifier.height(Dimens.spacingMd))
        RenderButton(
            "重试",
            onClick = onRetry,
            style = ButtonStyle.Outline,
            size = ButtonSize.Sm,
            testTag = "sign-in-screen.calendar-error.button"
        )
        if (error != null) {
            ConfiguredText(
                error,
                modifier = Modifier.padding(top = Dimens.spacingXxs),
                color = c.textTertiary,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = t.caption
            )
        }
    }
}

/**
 * Turns an ISO date string into a month-day label; any string LocalDate.parse rejects is returned
 * unchanged, so titles and descriptions still show something for a malformed date.
 */
private fun String.formatDateLabel(): String =
    runCatching { LocalDate.parse(this) }
        .map { "${it.monthValue} 月 ${it.dayOfMonth} 日" }
        .getOrDefault(this)

// Model and brand-style names this screen reads, on the members that hold them.
private fun BrandStyle.page(key: String): JsonWrapper = getPageModel(key)
/**
 * Reads the named brand-style value as a string.
 */
private fun JsonWrapper.requireString(key: String): String = readString(key)
/**
 * Reads the value through readInt and widens it to Float, as used for the grid cell corner radius
 * in dp.
 */
private fun JsonWrapper.requireFloat(key: String): Float = readInt(key).toFloat()
/**
 * Property aliases over the models' own members, one per field this screen reads.
 */
private val SignInDay.signed: Boolean get() = isSigned
private val SignInCalendar.firstWeekday: Int get() = startWeekday
private val SignInStatus.makeupWindowDays: Int get() = makeupDays
private val SignInStatus.streakBonus: SignInBonus get() = bonus
private val SignInStatus.rewards: List<Int> get() = ladder
private val SignInBonus.thresholdDays: Int get() = days
private val SignInBonus.minReward: Int get() = minCoin
private val SignInBonus.maxReward: Int get() = maxCoin
