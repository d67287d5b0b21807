/*
 * Renders the settings page and the account-deletion page as stateless Compose screens driven by a
 * `SettingsState` and callbacks. `SettingsScreen` reads flags and values from the state to choose
 * which rows appear, forwards every toggle, tap and selection to its callbacks, and owns only UI
 * state: the open logout dialog and the legal document being viewed. Two effects react to state
 * changes: one fires the logged-out callback, the other shows a pending message and then reports
 * it consumed. `AccountDeletionScreen` gates `onConfirm` behind a typed phrase, a ticked checkbox
 * and a confirmation dialog. `SettingsScreenContent` maps its differently named slots one-to-one
 * onto `SettingsScreen`.
 */
package app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.info.AppInfo
import app.model.LegalDocument
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppButton
import app.ui.components.AppButtonRow
import app.ui.components.AppDialog
import app.ui.components.AppIcons
import app.ui.components.AppListContainer
import app.ui.components.AppListRow
import app.ui.components.AppNavBar
import app.ui.components.AppSegmentedControl
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.ScrollColumn
import app.ui.components.SectionLabel
import app.ui.components.Tone
import app.ui.components.pageWidth
import app.ui.legal.LegalDocumentScreen

/**
 * Each option pairs a reader scale with its segment label; list order sets the segment index, so
 * index 2 maps to scale 1.15f.
 */
private val readerScaleOptions = listOf(0.9f to "小", 1f to "标准", 1.15f to "大")

/**
 * The caller owns every setting, and this screen only reports changes through the callbacks.
 * `onLoggedOut` defaults to `onBack`, so by default the page closes once the state reports a
 * logout.
 */
@Composable
internal fun SettingsScreen(
    state: SettingsState,
    onSetReaderScale: (Float) -> Unit,
    onSetDark: (Boolean) -> Unit,
    onSetClickSound: (Boolean) -> Unit,
    onSetRewardSound: (Boolean) -> Unit,
    onClearCache: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onCheckUpdate: () -> Unit = {},
    onLogout: () -> Unit = {},
    onLoggedOut: () -> Unit = onBack,
    onDeleteAccount: (() -> Unit)? = null,
    onProfile: () -> Unit = {},
    onBindWechat: () -> Unit = {},
) {
    val colors = AppTheme.colors
    // Saved with `rememberSaveable`, so an open logout dialog survives recreation. It is also
    // declared before the early return below, so opening a legal document does not reset it.
    var showLogoutDialog by rememberSaveable { mutableStateOf(false) }

    // Keyed on the flag, so `onLoggedOut` runs each time `isLoggedOut` becomes true, including on
    // first composition if it is already true; a change back to false does nothing.
    LaunchedEffect(state.isLoggedOut) {
        if (state.isLoggedOut) onLoggedOut()
    }

    // Holds the legal document chosen from the list; null means the settings page itself is shown.
    var pendingRequest by remember { mutableStateOf<LegalDocument?>(null) }

    // While a document is selected, the legal screen replaces this whole page. The `return` skips
    // the message effect, the list and the logout dialog. Its back action clears the selection,
    // which brings the settings page back.
    pendingRequest?.let { document ->
        LegalDocumentScreen(
            document = document,
            onBack = { pendingRequest = null },
        )
        return
    }

    val messages = LocalAppMessage.current

    // Because this effect sits after the early return, it leaves composition while a document is
    // open. It relaunches with the current message on return, so a message that arrives meanwhile
    // is shown then.
    LaunchedEffect(state.message) {
        // A null message ends the effect without showing anything or calling `onConsumeMessage`.
        val message = state.message ?: return@LaunchedEffect
        messages.show(message)
        // Reported only after the message has been handed to the app-wide message host.
        onConsumeMessage()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppNavBar(title = "设置", onBack = onBack, tag = "settings-screen.settings-screen.header")
        Column(
            modifier = Modifier
                .pageWidth()
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(start = AppTheme.spacing.pageStart, end = AppTheme.spacing.pageEnd)
                .padding(top = AppTheme.spacing.pageTop, bottom = AppTheme.spacing.pageBottom),
        ) {
            SectionLabel("账户资料")
            Spacer(Modifier.height(Dimens.gapSmall))
            AppListContainer {
                // Guests get no profile row, so the WeChat row becomes the top row and takes
                // `isFirst` from `isGuest`. Its title also switches between a bind action and a
                // binding entry.
                if (!state.isGuest) {
                    AppListRow(
                        title = "个人资料",
                        icon = AppIcons.person,
                        isFirst = true,
                        onClick = onProfile,
                    )
                }
                AppListRow(
                    title = if (state.isGuest) "绑定微信" else "微信绑定",
                    icon = AppIcons.weChat,
                    isFirst = state.isGuest,
                    onClick = onBindWechat,
                )
            }
            Spacer(Modifier.height(Dimens.gapLarge))
            SectionLabel("使用偏好")
            Spacer(Modifier.height(Dimens.gapSmall))
            AppListContainer(tag = "settings-screen.settings-screen.list") {
                // The whole row is made `toggleable` with `Role.Switch` and no ripple, so tapping
                // anywhere in the row flips dark mode. The trailing `Switch` calls the same
                // `onSetDark` when tapped directly.
                AppListRow(
                    title = "显示模式",
                    modifier = Modifier.toggleable(
                        value = state.isThemeDark,
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Switch,
                        onValueChange = onSetDark,
                    ),
                    icon = AppIcons.sun,
                    isFirst = true,
                    showChevron = false,
                    tag = "settings-screen.settings-screen.item",
                    trailing = { Switch(checked = state.isThemeDark, onCheckedChange = onSetDark) },
                )
                // Follows the same row-plus-switch pattern for click sound. It is a middle row, so
                // it sets neither `isFirst` nor `isLast`.
                AppListRow(
                    title = "点击音效",
                    modifier = Modifier.toggleable(
                        value = state.clickSound,
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Switch,
                        onValueChange = onSetClickSound,
                    ),
                    icon = AppIcons.bell,
                    showChevron = false,
                    tag = "settings-screen.settings-screen.item-2",
                    trailing = { Switch(checked = state.clickSound, onCheckedChange = onSetClickSound) },
                )
                AppListRow(
                    title = "奖励音效",
                    modifier = Modifier.toggleable(
                        value = state.isRewardSound,
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Switch,
                        onValueChange = onSetRewardSound,
                    ),
                    icon = AppIcons.gift,
                    showChevron = false,
                    tag = "settings-screen.settings-screen.item-3",
                    trailing = { Switch(checked = state.isRewardSound, onCheckedChange = onSetRewardSound) },
                )
                // This row is marked `isLast` and has no click handler. The segmented control and
                // sample text below still render inside the same container.
                AppListRow(
                    title = "阅读字号",
                    icon = AppIcons.book,
                    isLast = true,
                    showChevron = false,
                    tag = "settings-screen.settings-screen.item-4",
                )
                // The index is found by exact float equality. A stored scale of 1.15f selects
                // index 2, while a scale not in the list, such as 1.05f, gives -1, which is
                // coerced to 0 and highlights the first segment. Selecting a segment sends its
                // paired float, not the index.
                AppSegmentedControl(
                    options = readerScaleOptions.map { it.second },
                    selectedIndex = readerScaleOptions.indexOfFirst { it.first == state.readerScale }.coerceAtLeast(0),
                    onSelect = { index -> onSetReaderScale(readerScaleOptions[index].first) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.gapSmall),
                )
                // Sample text rendered at the selected reader scale
                AppText(
                    "读一点新知，发现日常。",
                    modifier = Modifier.padding(top = Dimens.gapSmall),
                    color = colors.textPrimary,
                    style = AppTheme.type.reading.copy(
                        fontSize = (16 * state.readerScale).sp,
                        lineHeight = (24 * state.readerScale).sp,
                    ),
                )
            }
            Spacer(Modifier.height(AppTheme.spacing.sectionGap))
            SectionLabel("应用与隐私")
            Spacer(Modifier.height(Dimens.gapSmall))
            // This group holds cache, update and legal-document rows. The legal rows come from
            // `state.documents`.
            AppListContainer(tag = "settings-screen.settings-screen.list-2") {
                AppListRow(
                    title = "清除缓存",
                    icon = AppIcons.trash,
                    isFirst = true,
                    onClick = onClearCache,
                    tag = "settings-screen.settings-screen.item-5",
                )
                // Shows the running app version as the row value. The row is never last because at
                // least one legal-document row always follows it.
                AppListRow(
                    title = "检查更新",
                    icon = AppIcons.refresh,
                    value = AppInfo.versionName,
                    isLast = false,
                    onClick = onCheckUpdate,
                    tag = "settings-screen.settings-screen.item-6",
                )
                // With no documents loaded, a single row stands in for the list, and tapping it
                // calls `onRetry`.
                if (state.documents.isEmpty()) {
                    AppListRow(
                        title = "协议暂不可用",
                        icon = AppIcons.doc,
                        isLast = true,
                        onClick = onRetry,
                        tag = "settings-screen.settings-screen.item-7",
                    )
                } else {
                    // Only the final document gets `isLast`. A document whose `code` contains
                    // "privacy" gets the shield icon. Tapping a row sets `pendingRequest`, which
                    // takes the early-return path above on the next composition. Every document
                    // row carries the same tag.
                    state.documents.forEachIndexed { index, document ->
                        AppListRow(
                            title = document.title,
                            icon = if (document.code.contains("privacy")) AppIcons.shield else AppIcons.doc,
                            isLast = index == state.documents.lastIndex,
                            onClick = { pendingRequest = document },
                            tag = "settings-screen.settings-screen.item-8",
                        )
                    }
                }
            }
            // The account management group is omitted for guests, so guests have no logout or
            // delete entry here.
            if (!state.isGuest) {
                Spacer(Modifier.height(AppTheme.spacing.sectionGap))
                SectionLabel("账号管理")
                Spacer(Modifier.height(Dimens.gapSmall))
                AppListContainer(tag = "settings-screen.settings-screen.list-3") {
                    // While `isLoggingOut` is true, the title shows progress and taps are ignored,
                    // so no second dialog opens. The row is last only when no delete callback was
                    // supplied.
                    AppListRow(
                        title = if (state.isLoggingOut) "退出中…" else "退出登录",
                        icon = AppIcons.arrowLeft,
                        isFirst = true,
                        isLast = onDeleteAccount == null,
                        onClick = { if (!state.isLoggingOut) showLogoutDialog = true },
                        tag = "settings-screen.settings-screen.item-9",
                    )
                    // The delete row appears only when a non-null `onDeleteAccount` is passed. It
                    // is also ignored while logging out.
                    onDeleteAccount?.let {
                        AppListRow(
                            title = "注销账号",
                            icon = AppIcons.trash,
                            iconTint = colors.danger,
                            titleColor = colors.dangerText,
                            isLast = true,
                            onClick = { if (!state.isLoggingOut) it() },
                            tag = "settings-screen.settings-screen.item-10",
                        )
                    }
                }
            }
        }
    }

    // Emitted after the page column, so the dialog composes over it. Confirming hides the dialog
    // before calling `onLogout`; dismissing only hides it.
    if (showLogoutDialog) {
        AppDialog(
            title = "退出登录",
            content = {
                AppText(
                    "退出后以游客继续浏览，登录原账户可恢复账户资产与进度。",
                    color = colors.textSecondary,
                    style = AppTheme.type.body,
                )
            },
            buttons = {
                AppButtonRow {
                    AppButton(
                        label = "退出",
                        onClick = {
                            showLogoutDialog = false
                            onLogout()
                        },
                    )
                }
            },
            onDismiss = { showLogoutDialog = false },
            tag = "settings-screen.settings-screen.dialog",
        )
    }
}

/**
 * Deletion needs three steps: typing the phrase exactly, ticking the agreement and confirming in a
 * dialog. Only then is `onConfirm` called. While `isDeleting` is true, system back and the nav-bar
 * back are ignored and the inputs are disabled. A non-null `error` is shown as a danger notice.
 */
@Composable
fun AccountDeletionScreen(
    isDeleting: Boolean,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    error: String? = null,
) {
    // Held with plain `remember`, so the typed text, agreement and dialog flag reset if this
    // screen leaves composition.
    var confirmText by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var showConfirmDialog by remember { mutableStateOf(false) }

    // Intercepts system back even while deleting, so back presses are swallowed until deletion
    // ends.
    BackHandler {
        if (!isDeleting) onBack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
    ) {
        AppNavBar(
            title = "注销账号",
            subtitle = "注销前，请再确认一次。",
            onBack = { if (!isDeleting) onBack() },
            tag = "settings-screen.account-deletion-screen.header",
        )
        ScrollColumn(
            modifier = Modifier.padding(start = AppTheme.spacing.pageStart, end = AppTheme.spacing.pageEnd),
        ) {
            AppText(
                "注销后个人资料与绑定信息将清除，账本和兑换订单按规则保留为历史记录。注销成功后以游客身份继续使用。",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.body,
            )
            Spacer(Modifier.height(Dimens.gapMedium))
            NoticeBar("担任家主时需先处理家庭，其他注销条件以当前账号校验结果为准。")
            if (error != null) {
                Spacer(Modifier.height(AppTheme.spacing.itemGap))
                NoticeBar(error, tone = Tone.Danger)
            }
            Spacer(Modifier.height(Dimens.gapMedium))
            Column {
                AppTextField(
                    value = confirmText,
                    onValueChange = { confirmText = it },
                    label = "",
                    placeholder = "请输入“确认注销”",
                    enabled = !isDeleting,
                    tag = "settings-screen.account-deletion-screen.input",
                )
                Spacer(Modifier.height(Dimens.gapMedium))
                // The row, not the checkbox, owns the toggle. `onCheckedChange = null` makes the
                // `Checkbox` display-only, and `Role.Checkbox` describes the row to accessibility
                // services. The 48dp minimum height gives the tap target its size.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = agreed,
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = !isDeleting,
                            role = Role.Checkbox,
                            onValueChange = { agreed = it },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = agreed, onCheckedChange = null, enabled = !isDeleting)
                    AppText(
                        "我已阅读注销说明，并确认申请注销此账号。",
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.type.label,
                    )
                }
                // The text comparison uses `==` with no trimming, so the phrase plus a trailing
                // space keeps the button disabled. The button only opens the dialog and never
                // calls `onConfirm` itself.
                Spacer(Modifier.height(AppTheme.spacing.itemGap))
                // Enabled only after the checkbox is ticked and the exact phrase is typed
                AppButton(
                    label = if (isDeleting) "注销中…" else "确认注销账号",
                    onClick = { showConfirmDialog = true },
                    enabled = !isDeleting && agreed && confirmText == "确认注销",
                    loading = isDeleting,
                )
            }
        }
    }

    // Closes the dialog before calling `onConfirm`; dismissing only closes it. It can only be
    // opened by the enabled button, which is disabled while deleting.
    if (showConfirmDialog) {
        AppDialog(
            title = "确认永久注销",
            content = {
                AppText(
                    "注销后账号无法恢复。",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.body,
                )
            },
            buttons = {
                AppButtonRow {
                    AppButton(
                        label = "确认注销",
                        onClick = {
                            showConfirmDialog = false
                            onConfirm()
                        },
                    )
                }
            },
            onDismiss = { showConfirmDialog = false },
            tag = "settings-screen.account-deletion-screen.dialog",
        )
    }
}

/** The settings nav graph's call form of [SettingsScreen]; each slot is bound to the handler named beside it. */
@Composable
internal fun SettingsScreenContent(
    state: SettingsState,
    action: (Float) -> Unit,
    authRequester: (Boolean) -> Unit,
    isLoggedIn: (Boolean) -> Unit,
    loadMore: (Boolean) -> Unit,
    clearMessage: () -> Unit,
    onTaskClick: () -> Unit,
    onBack: () -> Unit,
    indicator: () -> Unit,
    primaryAction: () -> Unit,
    progressMessage: () -> Unit,
    extraTransition: () -> Unit,
    onVoucherClick: () -> Unit,
    dismiss: () -> Unit,
    replaceContent: () -> Unit,
) = SettingsScreen(
    state = state,
    onSetReaderScale = action,
    onSetDark = authRequester,
    onSetClickSound = isLoggedIn,
    onSetRewardSound = loadMore,
    onClearCache = clearMessage,
    onConsumeMessage = onTaskClick,
    onBack = onBack,
    onRetry = indicator,
    onCheckUpdate = primaryAction,
    onLogout = progressMessage,
    onLoggedOut = extraTransition,
    onDeleteAccount = onVoucherClick,
    onProfile = dismiss,
    onBindWechat = replaceContent,
)
