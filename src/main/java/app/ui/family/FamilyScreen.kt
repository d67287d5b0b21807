/*
 * Renders the family plan page from a FamilyState and turns every user action into one of the
 * caller's callbacks; the screen itself changes no family data. The body picks skeleton, empty,
 * error or content from whether a FamilyMe is loaded. The sheets and confirm dialogs below it open
 * only on their state flags and close only through their dismiss callbacks. Two pieces of local
 * state bridge content to effects: fundsState triggers paging of the ledger, and shareState
 * triggers the system share chooser. One-shot hints are shown through the app message host and
 * then consumed.
 */
package app.ui.family

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.KeyboardType
import app.model.FamilyMemberRow
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppBottomSheet
import app.ui.components.AppButton
import app.ui.components.AppButtonRow
import app.ui.components.AppNavBar
import app.ui.components.AppSheetActions
import app.ui.components.AppTextField
import app.ui.components.ConfiguredText
import app.ui.components.ConfirmDialog
import app.ui.components.ErrorState
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.SkeletonKind

/**
 * The family plan page: create or join a family, or, as a member, its number, fund, members and
 * ledger, with the leave / dissolve / extract actions and their sheets.
 */
@Composable
fun FamilyScreen(
    state: FamilyState,
    onCreateNameChange: (String) -> Unit,
    onOpenCreateSheet: () -> Unit,
    onDismissCreateSheet: () -> Unit,
    onSubmitCreate: () -> Unit,
    onInvitationChange: (String) -> Unit,
    onOpenJoinSheet: () -> Unit,
    onDismissJoinSheet: () -> Unit,
    onPeek: () -> Unit,
    onSubmitJoin: () -> Unit,
    onOpenInviteSheet: () -> Unit,
    onDismissInviteSheet: () -> Unit,
    onRequestExtract: () -> Unit,
    onDismissExtractConfirm: () -> Unit,
    onExtractAmountChange: (String) -> Unit,
    onFillExtractMax: () -> Unit,
    onExtract: () -> Unit,
    onRequestDissolve: () -> Unit,
    onDismissDissolveConfirm: () -> Unit,
    onDissolve: () -> Unit,
    onRequestLeave: () -> Unit,
    onDismissLeaveConfirm: () -> Unit,
    onLeave: () -> Unit,
    onConsumeMessage: () -> Unit,
    onOpenMySession: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMoreMembers: () -> Unit,
    onLoadMoreFunds: () -> Unit,
    onMemberClick: (FamilyMemberRow) -> Unit,
) {
    val messages = LocalAppMessage.current
    val colors = AppTheme.colors
    // Keyed on the hint, so each new hint is shown once and then cleared through onConsumeMessage.
    // A hint that returns after being cleared changes the key again and is shown again.
    LaunchedEffect(state.hint) {
        state.hint?.let {
            messages.show(it)
            onConsumeMessage()
        }
    }
    // The ledger's "more" button selects "funds"; the next page is fetched and the selection reset.
    val fundsState = remember { mutableStateOf("") }
    // After a "funds" selection the value is reset to empty, which reruns this effect harmlessly.
    // A later "funds" selection therefore triggers another page load.
    LaunchedEffect(fundsState.value) {
        if (fundsState.value == "funds") {
            fundsState.value = ""
            onLoadMoreFunds()
        }
    }
    // Set by the invite sheet's share action and read below to launch the system share chooser.
    val shareState = remember { mutableStateOf(false) }
    val me = state.me
    Column(Modifier.fillMaxSize()) {
        AppNavBar(title = "家庭计划", onBack = onOpenMySession, testTag = "family-screen.header")
        RefreshBox(isRefreshing = state.refreshing, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            when {
                // The skeleton shows only while nothing is loaded. Once a FamilyMe exists, a
                // refresh keeps the content on screen under the pull indicator.
                state.loading && me == null -> PageSkeleton(SkeletonKind.Detail)
                // The no-family case shows the load error text, if any, as the description of the
                // empty state.
                me == null && state.noFamily -> ScrollColumn { app.ui.components.EmptyState("家庭计划暂未开放", description = state.error) }
                // Any other missing FamilyMe is a load failure; retry simply refreshes.
                me == null -> ScrollColumn { ErrorState(message = state.error ?: "家庭信息加载失败", onRetry = onRefresh) }
                else -> ScrollColumn(modifier = Modifier.padding(horizontal = AppTheme.dimens.pageStart)) {
                    // Someone in no family gets create and join (FamilyMe.isMember is false).
                    FamilyScrollContent(
                        state = state,
                        me = me,
                        onJoin = onOpenJoinSheet,
                        onCreate = onOpenCreateSheet,
                        onRetry = onRefresh,
                        onInvite = onOpenInviteSheet,
                        onLeave = onRequestLeave,
                        onDissolve = onRequestDissolve,
                        onExtract = onRequestExtract,
                        onLoadMore = onLoadMoreMembers,
                        fundsState = fundsState,
                        onSelect = { id -> state.members.firstOrNull { it.memberId == id }?.let(onMemberClick) },
                    ).Content(this)
                    Spacer(Modifier.height(Dimens.spacing16))
                }
            }
        }
    }

    if (state.showCreate) {
        AppBottomSheet(onDismiss = onDismissCreateSheet, title = "创建家庭", testTag = "family-screen.create.sheet") {
            AppTextField(state.createName, onCreateNameChange, "2–12 个字", label = "家庭名称", testTag = "family-create-name")
            AppSheetActions {
                // Enabled once the trimmed name has at least 2 characters and nothing is busy. For
                // example, " a " trims to "a" with length 1 and stays disabled.
                AppButton("创建", onSubmitCreate, enabled = state.createName.trim().length >= 2 && !state.busy, loading = state.busy, testTag = "family-create-submit")
            }
        }
    }
    if (state.showJoin) {
        AppBottomSheet(onDismiss = onDismissJoinSheet, title = "加入家庭", testTag = "family-screen.join.sheet") {
            // The number field uses a number keyboard and shows joinError under it.
            AppTextField(state.joinNo, onInvitationChange, "8 位家庭编号", label = "家庭编号", keyboardType = KeyboardType.Number, error = state.joinError, testTag = "family-join-no")
            val peek = state.joinPeek
            // Until a peek has returned a family, the sheet offers only the peek button. After
            // that, the family info with its join action replaces it.
            if (peek != null && peek.family != null) {
                with(JoinFamilyInfo(peek, onSubmitJoin, state.busy)) { renderJoinFamilyInfo() }
            } else {
                AppSheetActions {
                    // Peeking is enabled only when the entered number is exactly 8 characters
                    // long.
                    AppButton("查看家庭", onPeek, enabled = state.joinNo.length == 8, testTag = "family-join-peek")
                }
            }
        }
    }
    val family = me?.family
    // The invite sheet needs both the flag and a loaded family, since the ID card is drawn from
    // that family.
    if (state.showDetails && family != null) {
        AppBottomSheet(onDismiss = onDismissInviteSheet, title = "邀请家人扫码加入", testTag = "family-screen.invite.sheet") {
            renderIdCard(family, colors, LocalClipboardManager.current, messages)
            AppSheetActions { renderActionSheet(onDismissInviteSheet, shareState) }
        }
    }
    // The flag is cleared as soon as it is seen. The share text is built from the family's name
    // and number.
    if (shareState.value && family != null) {
        shareState.value = false
        val context = androidx.compose.ui.platform.LocalContext.current
        LaunchedEffect(family.familyNo) {
            val text = "一起加入我的家庭「${family.name}」，家庭编号 ${family.familyNo}"
            // Any exception from starting the chooser is caught and dropped here.
            runCatching {
                context.startActivity(
                    android.content.Intent.createChooser(
                        android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, text),
                        "分享家庭编号",
                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
    if (state.showExtract && me != null) {
        AppBottomSheet(onDismiss = onDismissExtractConfirm, title = "提取家庭资金", testTag = "family-screen.extract.sheet") {
            // The fill-all action is disabled while busy or while an extract request is pending. A
            // missing balance counts as 0.
            ExtractAllContent(onFillExtractMax, state.busy || state.hasExtractRequest, me.balance ?: 0).Content(this)
            Spacer(Modifier.height(Dimens.spacing12))
            // The amount stays editable only while no request is pending (FamilyViewModel refuses
            // edits then); confirm resends a pending request with its own key.
            ExtractAmountContent(
                state.busy,
                state.amountError,
                state.extractError,
                state.inputText,
                onExtractAmountChange,
                me.balance ?: 0,
                onExtract,
            ).Content(this)
        }
    }
    // Confirming calls onDissolve. While busy, the dialog shows its loading state instead of
    // closing on its own.
    if (state.showDissolveConfirm) {
        ConfirmDialog(
            title = "解散家庭",
            message = "解散后成员全部退出，家庭账户余额按规则处理，且不可恢复。",
            onConfirm = onDissolve,
            onDismiss = onDismissDissolveConfirm,
            confirmText = "解散",
            danger = true,
            loading = state.busy,
        )
    }
    // Works the same way as the dissolve dialog, with onLeave as the confirm action.
    if (state.showLeaveConfirm) {
        ConfirmDialog(
            title = "退出家庭",
            message = "退出后已转入家庭的金额不退回，之后可以再加入其他家庭。",
            onConfirm = onLeave,
            onDismiss = onDismissLeaveConfirm,
            confirmText = "退出",
            danger = true,
            loading = state.busy,
        )
    }
}
