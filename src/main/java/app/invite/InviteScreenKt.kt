/*
 * Renders the invite page with Jetpack Compose. InviteScreen picks one body: blocked, a first-load
 * skeleton, a full-page error, or the scrolling content that InviteScreenColumnContent builds. It
 * then draws the rules and WeChat-login dialogs on top. The content shows the hero card with a QR
 * image and copy buttons, the stage stepper, a pending-amount notice, and setup cards chosen from
 * login state and AppConfig. Three remembered Boolean states are shared through small getter and
 * setter helpers: rules visibility, login-prompt visibility, and an in-flight flag that
 * launchInviteRequest checks before starting ShareInviteAction.
 */
package app.invite

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.locals.LocalUiStyle
import app.model.InviteStage
import app.model.Invitee
import app.model.JsonWrapper
import app.R
import app.theme.AppColors
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppDialog
import app.ui.components.AppIcon
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppMessageState
import app.ui.components.AppNavBar
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import app.ui.components.RenderBlockButton
import app.ui.components.RenderButton
import app.ui.components.ScrollColumn
import app.ui.components.Tone
import app.ui.components.emptyState
import app.ui.components.errorState
import app.ui.components.formatCompactInt
import app.ui.components.groupDigitsInt
import app.ui.components.showConfirmDialog
import app.ui.components.stateChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens or closes the rules dialog; InviteScreen reads the same state through isRulesVisible when
 * it recomposes after the write.
 */
private fun setRulesVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * Drives the login confirm dialog. The setup card sets it to true for guests, and both dialog
 * buttons set it back to false.
 */
private fun setWechatLoginVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun isRulesVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * True while a share request is in flight; launchInviteRequest uses it to drop repeated taps.
 */
private fun isRequesting(state: MutableState<Boolean>): Boolean = state.value

private fun isLoginPromptVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setRequesting(state: MutableState<Boolean>, running: Boolean) {
    state.value = running
}

/**
 * Starts ShareInviteAction in the screen's coroutine scope for a validated code. It returns
 * without doing anything when the code is null or the in-flight flag is still set, so repeated
 * taps on the poster button launch only one action.
 */
private fun launchInviteRequest(
    code: String?,
    scope: CoroutineScope,
    requesting: MutableState<Boolean>,
    context: Context,
    shareTitle: String,
    state: InviteState,
    appMessage: AppMessageState,
) {
    // A null code means there is no identified six-digit code, so there is nothing to share.
    val inviteCode = code ?: return
    if (isRequesting(requesting)) return
    // The flag is set before the coroutine is launched, so a tap that arrives before the coroutine
    // starts is already rejected. This function never clears the flag; the same state object is
    // handed to ShareInviteAction.
    setRequesting(requesting, true)
    scope.launch {
        ShareInviteAction(context, inviteCode, shareTitle, state, appMessage, requesting)
    }
}

/**
 * AD_REVENUE and EARNING_TOTAL stages get the digit-grouped value, while every other type,
 * including unrecognised ones, gets the compact form.
 */
fun InviteStage.formatStageValue(value: Int): String {
    val kind = type
    return if (kind != "AD_REVENUE" && kind != "EARNING_TOTAL") formatCompactInt(value) else groupDigitsInt(value)
}

/**
 * Returns the prebuilt rules text that the rules dialog renders as its body.
 */
fun rulesText(): String = inviteRules

/**
 * Builds the readable goal line for a stage from its type and target. For example, TASK_COUNT with
 * target 5 yields a sentence containing 5, and the two earning types group the target's digits and
 * append the brand name.
 */
fun InviteStage.targetDescription(): String {
    when (type) {
        "EARNING_TOTAL" -> return "好友累计入账 ${groupDigitsInt(target)} ${AppConfig.brandName}"
        "TASK_COUNT" -> return "好友完成 $target 个任务"
        "INVITE_COUNT" -> return "我累计邀请 $target 人"
        "ACTIVE_DAYS" -> return "好友活跃 $target 天"
        "AD_REVENUE" -> return "好友累计广告奖励 ${groupDigitsInt(target)} ${AppConfig.brandName}"
    }
    // Any type not matched above falls back to the stage title followed by the raw target.
    return "$title $target"
}

/**
 * Returns the column content as a lambda so InviteScreen can hand it to ScrollColumn. Invitee and
 * stages are captured when this function runs, while the error is read inside the lambda. The
 * section order is fixed: inline warning, hero card, stepper, locked notice, setup card, reserve
 * card.
 */
@Composable
private fun InviteScreenColumnContent(
    state: InviteState,
    code: String?,
    onStartRequest: () -> Unit,
    clipboardManager: ClipboardManager,
    appMessage: AppMessageState,
    inviteJson: JsonWrapper,
    onOpenDetail: () -> Unit,
    onRetry: () -> Unit,
    colors: AppColors,
    onApply: () -> Unit,
    loginPromptVisible: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit {
    val invitee = state.invitee
    val stages = state.stages
    val config = AppConfig
    return {
        val warning = state.error
        // An error arriving while an invitee is already present shows as an inline warning above
        // the data. InviteScreen switches to the full-page error only when there is no invitee.
        if (warning != null) {
            inlineWarning(warning, onRetry)
        }
        // Guests see a login prompt in the code slot, and an identified user without a valid code
        // sees masked dots. The link is built only when a code exists; otherwise it falls back to
        // the configured entry address, or to a syncing placeholder when that address is blank.
        InviteHeroCard(
            code = if (state.identified) code ?: "••••••" else "登录后开启邀请",
            link = if (state.identified && code != null) inviteLink(config, code) else config.entryFullUrl.ifBlank { "正在同步邀请地址" },
            onGeneratePoster = {
                onStartRequest()
            },
            onCopy = { value ->
                if (value.isEmpty() || (code == null && value != config.entryFullUrl)) {
                    // An empty value, or a placeholder shown while there is no code, shows an error
                    // instead of going on the clipboard.
                    showAppError(appMessage, "邀请信息正在同步", "更新完成后可复制邀请码和链接。")
                } else {
                    // For example, a guest copying the link while the entry address is set passes
                    // the check, because value equals entryFullUrl, so the bare address is copied.
                    // Copying the masked dots fails because code is null.
                    clipboardManager.setText(AnnotatedString(value))
                    showAppSuccess(appMessage, "已复制到剪贴板", "可直接发送给好友。")
                }
            },
        )
        // The stepper needs an invitee; its header amount comes from the invitee's unlocked
        // amount.
        if (invitee != null) {
            InviteStageStepper(
                stages = stages,
                friendCount = invitee.unlockedAmount,
                onOpenDetail = onOpenDetail,
            )
        }
        // The pending-amount notice appears only for identified users whose locked amount is
        // positive.
        if (state.identified && invitee != null && invitee.lockedAmount > 0) {
            lockedPendingHint(
                lockedPoints = invitee.lockedAmount,
                onOpenDetail = onOpenDetail,
            )
        }
        // This checks the raw invitee code, not the validated one. An identified user whose code
        // fails the six-digit check therefore sees no setup card.
        if (!state.identified || invitee?.code == null) {
            setupCard(
                brandName = config.brandName,
                onApply = onApply,
                onShowLogin = {
                    setWechatLoginVisible(loginPromptVisible, true)
                },
                header = null,
                actionTestTag = "invite-screen.setup-card.button-2",
                identified = state.identified,
            )
        }
        val configVersion = config.version
        val inviteEnabled = config.invite.enable
        // The reserve card appears when the invite switch is null or the config version is not
        // positive, regardless of login state.
        if (inviteEnabled == null || configVersion <= 0L) {
            setupReserveCard(brandName = config.brandName, header = null)
        }
    }
}

/**
 * Hosts the invite page, owns its UI-only state, and turns taps into the callbacks it receives.
 */
@Composable
fun InviteScreen(
    state: InviteState,
    onApply: () -> Unit,
    onOpenDetail: () -> Unit,
    onOpenWechatLogin: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The page title here and the code style in the hero card both come from the "invite" page of
    // the current UI style.
    val inviteJson = LocalUiStyle.current.page("invite")
    val clipboardManager = LocalClipboardManager.current
    val appMessage = LocalAppMessage.current
    val context = LocalContext.current
    val shareTitle = context.getString(R.string.share_title)
    val scope = rememberCoroutineScope()
    // requesting and loginPromptVisible use remember, so they reset when the screen is recreated.
    // rulesVisible uses rememberSaveable and survives recreation.
    val requesting = remember { mutableStateOf(false) }
    val loginPromptVisible = remember { mutableStateOf(false) }
    val invitee = state.invitee
    // Only a six-digit code of an identified user can be shared.
    val code = invitee?.code?.takeIf {
        // For example, "012345" passes and is kept. "12345" or "A12345" gives null, which masks
        // the code and makes poster requests do nothing.
        state.identified && it.matches(Regex("[0-9]{6}"))
    }
    // The lambda is keyed on every captured value except requesting, which is the same remembered
    // object for the screen's life. It is rebuilt whenever state or code changes, so it never
    // launches with stale data.
    val startRequest = remember(
        code,
        scope,
        context,
        shareTitle,
        state,
        appMessage,
    ) {
        {
            launchInviteRequest(code, scope, requesting, context, shareTitle, state, appMessage)
        }
    }
    val rulesVisible = rememberSaveable { mutableStateOf(false) }

    Column(modifier.fillMaxSize().background(Color.Transparent), horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar(
            title = inviteJson.readString("page_title"),
            onBack = onBack,
            testTag = "invite-screen.invite-screen.header",
            menuActions = mapOf("rules" to { setRulesVisible(rulesVisible, true) }),
            after = {
                AppIconButton(AppIcons.help, "邀请规则", onClick = { setRulesVisible(rulesVisible, true) })
            }
        )

        // The refresh indicator shows only for a reload with data already on screen; the skeleton
        // covers the first load instead.
        RefreshBox(
            isRefreshing = state.loading && state.invitee != null,
            onRefresh = onRetry,
            modifier = Modifier.weight(1f),
        ) {
            // Order matters here. Blocked wins over loading and errors, and the full-page error
            // applies only when there is no invitee. Every other case, including loading with
            // existing data, renders the content column.
            when {
                state.blocked -> emptyState("邀请暂未开放", body = "试试其他赚取与兑换方式", actionText = "返回", onAction = onBack)
                state.loading && state.invitee == null -> PageSkeleton(
                    kind = AppIcon.Asset,
                )

                state.error != null && state.invitee == null -> errorState(state.error, onRetry)
                else -> ScrollColumn(
                    modifier = Modifier.padding(start = AppTheme.dimens.space16, end = AppTheme.dimens.space18),
                    content = InviteScreenColumnContent(
                        state, code, startRequest, clipboardManager, appMessage,
                        inviteJson, onOpenDetail, onRetry, colors, onApply, loginPromptVisible,
                    ),
                )
            }
        }
    }
    // The dialogs are emitted after the column, so they sit above the page. Both the dismiss path
    // and the button clear the flag.
    if (isRulesVisible(rulesVisible)) {
        AppDialog(
            title = "邀请规则", onDismiss = { setRulesVisible(rulesVisible, false) }, testTag = "invite-screen.invite-screen.dialog",
            body = { ConfiguredText(rulesText(), style = AppTheme.type.caption, color = colors.textSecondary) },
            actions = { RenderBlockButton("我知道了", onClick = { setRulesVisible(rulesVisible, false) }) },
        )
    }
    // Confirm clears the prompt first and then calls onOpenWechatLogin, so the dialog is already
    // closed when the callback runs.
    if (isLoginPromptVisible(loginPromptVisible)) {
        showConfirmDialog(
            title = "微信登录后继续",
            message = "登录后保留当前账户、${AppConfig.brandName}和全部记录。",
            confirmText = "去登录",
            dismissText = "稍后",
            onConfirm = {
                setWechatLoginVisible(loginPromptVisible, false)
                onOpenWechatLogin()
            },
            onDismiss = {
                setWechatLoginVisible(loginPromptVisible, false)
            },
        )
    }
}

/**
 * Shows the code text and a QR image of the link, with buttons that pass the code or link to
 * onCopy or start the poster request.
 */
@Composable
private fun InviteHeroCard(
    code: String,
    link: String,
    onGeneratePoster: () -> Unit,
    onCopy: (String) -> Unit,
) {
    val colors = AppTheme.colors
    // Keyed on link, so the bitmap is rebuilt only when the link text changes, not on every
    // recomposition.
    val qrBitmap = remember(link) { PosterRenderer.createQrBitmap(link).asImageBitmap() }
    // The "compact" code style shrinks the QR image from 186 dp to 128 dp.
    val compactCode = LocalUiStyle.current.page("invite").readString("code_style") == "compact"

    AppCard(
        testTag = "invite-screen.invite-hero-card.card",
        verticalArrangement = Arrangement.spacedBy(Dimens.space12),
    ) {
        ConfiguredText("把好日常，分享给朋友", style = AppTheme.type.body, color = colors.textPrimary)
        ConfiguredText(stringResource(R.string.invite_description), style = AppTheme.type.label, color = colors.textSecondary)
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Dimens.space8)) {
            // FilterQuality.None scales the bitmap without smoothing, which keeps its pixel edges
            // sharp at either size.
            Image(
                bitmap = qrBitmap,
                contentDescription = "完整邀请地址二维码",
                modifier = Modifier.size(if (compactCode) 128.dp else 186.dp),
                filterQuality = FilterQuality.None,
            )
            ConfiguredText("我的邀请码", style = AppTheme.type.label, color = colors.textSecondary)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.space8)) {
                ConfiguredText(code, style = AppTheme.type.body, color = colors.accent)
                // This copies whatever the code slot displays, including placeholder text; onCopy
                // decides whether that copy is allowed.
                RenderButton("复制", { onCopy(code) }, style = ButtonStyle.Text, size = ButtonSize.Sm, testTag = "invite-screen.invite-hero-card.button")
            }
        }
        RenderBlockButton("生成邀请海报", onGeneratePoster)
        RenderBlockButton("复制邀请链接", { onCopy(link) }, style = ButtonStyle.Quiet)
    }
}

/**
 * Status chips for one invitee. The pending and received chips can appear together, and the joined
 * chip appears only when neither amount is positive. For example, locked 0 and unlocked 30 gives
 * only the received chip.
 */
@Composable
fun InviteStatus(invitee: Invitee) {
    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(Dimens.space8), verticalAlignment = Alignment.Top) {
        if (invitee.lockedAmount > 0) stateChip("待解锁", Tone.Warn, testTag = "invite-screen.invite-status.tag")
        if (invitee.unlockedAmount > 0) stateChip("已到账", Tone.Success, testTag = "invite-screen.invite-status.tag-2")
        if (invitee.lockedAmount <= 0 && invitee.unlockedAmount <= 0) stateChip("已加入", Tone.Muted, testTag = "invite-screen.invite-status.tag-3")
    }
}

/**
 * This top-level property is initialised once, when the file's class loads. The brand name is
 * captured at that moment, so later config changes never reach the rules text.
 */
private val inviteRules = "好友完成活动条件后，由服务端核验并解锁。待解锁金额不计入可用${AppConfig.brandName}；邀请为单层关系，仅展示必要的昵称、头像与活动进度。实际奖励以当前活动规则为准。"

// ---- the pieces the invite page's sections call, under their names

/** The hero card for a code with its share address, as the column content calls it. */
@Composable
internal fun showInviteHeroCard(code: String, url: String, onShare: () -> Unit, copyText: (String) -> Unit) =
    InviteHeroCard(code, url, onShare, copyText)

/** The full invite address for a code: the configured invite page with the code as its query. */
private fun inviteLink(config: AppConfig, code: String): String = "${config.entryFullUrl}?code=$code"

/**
 * Both helpers join title and body with a full-width comma into one message, so an error and a
 * success differ only in wording.
 */
private fun showAppError(appMessage: AppMessageState, title: String, body: String) = appMessage.show("$title，$body")

private fun showAppSuccess(appMessage: AppMessageState, title: String, body: String) = appMessage.show("$title，$body")

/**
 * Lists each stage with its goal and reward, colours unlocked stages with the success colour, and
 * draws a progress bar from each stage's own ratio. Tapping the card opens the detail page.
 */
@Composable
private fun InviteStageStepper(stages: List<InviteStage>, friendCount: Int, onOpenDetail: () -> Unit) {
    val colors = AppTheme.colors
    AppCard(onClick = onOpenDetail, arrangement = Arrangement.spacedBy(Dimens.space8), testTag = "invite-screen.invite-stage-stepper.card") {
        ConfiguredText("分档奖励 · 已解锁 ${formatCompactInt(friendCount)} ${AppConfig.brandName}", style = AppTheme.type.body, color = colors.textPrimary)
        stages.forEach { stage ->
            ConfiguredText(
                "第 ${stage.stageNo} 档：${stage.targetDescription()} · ${formatCompactInt(stage.amount)} ${AppConfig.brandName}",
                style = AppTheme.type.caption,
                color = if (stage.isUnlocked()) colors.success else colors.textSecondary,
            )
            app.ui.components.AppProgress(progress = stage.getProgressRatio())
        }
    }
}

/**
 * A warning notice for the locked amount, with an action that opens the detail page.
 */
@Composable
private fun lockedPendingHint(lockedPoints: Int, onOpenDetail: () -> Unit) =
    app.ui.components.NoticeBar(
        text = "待解锁 ${formatCompactInt(lockedPoints)} ${AppConfig.brandName}，好友完成条件后到账",
        tone = Tone.Warn,
        actionText = "查看",
        onAction = onOpenDetail,
    )

/** The claim card: guests are asked to log in first, identified users apply for their code. */
@Composable
private fun setupCard(brandName: String, onApply: () -> Unit, onShowLogin: () -> Unit, header: String?, actionTestTag: String, identified: Boolean = false) {
    val colors = AppTheme.colors
    AppCard(testTag = "invite-screen.setup-card.card") {
        ConfiguredText(header ?: "领取专属邀请码", style = AppTheme.type.title, color = colors.textPrimary)
        ConfiguredText("申请邀请码需要微信登录，邀请好友一起赚$brandName。", style = AppTheme.type.body, color = colors.textSecondary)
        // Guests are routed to the login prompt instead of onApply, so applying is reachable only
        // after identification.
        RenderBlockButton("申请我的邀请码", onClick = if (identified) onApply else onShowLogin, testTag = actionTestTag)
    }
}

/**
 * A placeholder card with no actions, shown while the invite config is incomplete.
 */
@Composable
private fun setupReserveCard(brandName: String, header: String?) {
    val colors = AppTheme.colors
    AppCard(testTag = "invite-screen.setup-reserve-card.card") {
        ConfiguredText(header ?: "邀请活动准备中", style = AppTheme.type.body, color = colors.textPrimary)
        ConfiguredText("活动配置同步后即可邀请好友赚$brandName。", style = AppTheme.type.caption, color = colors.textSecondary)
    }
}


/** The invite page under the name and callback names the invite route uses. */
@Composable
fun inviteScreen(
    state: InviteState,
    submitInviteCode: () -> Unit,
    openInvitationLink: () -> Unit,
    openWechatLogin: () -> Unit,
    openHome: () -> Unit,
    loadMore: () -> Unit,
) = InviteScreen(state, submitInviteCode, openInvitationLink, openWechatLogin, openHome, loadMore)
