/*
 * Renders the WeChat binding screen of the account area from a single BindWechatState and reports
 * every user action back through callbacks, so it holds no state of its own. The scrolling body
 * first settles on a skeleton, a full error view or the binding card, depending on the load flags.
 * It then offers bind, unbind or switch buttons whose labels and enabled state come from the
 * bound, submitting and OAuth flags. The confirmation dialogs and the success sheet are drawn
 * outside the body, each from its own state flag, so they appear whichever body branch was taken.
 */
package app.account.bind

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import components.AppAvatar
import components.AppBottomSheet
import components.AppButtonVariant
import components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import components.AppNavBar
import components.AppNoticeBar
import components.AppOfflineBanner
import components.AppText
import components.LocalAppMessage
import components.PageButton
import app.ui.components.PageSkeleton
import app.ui.components.ScrollColumn
import components.SkeletonVariant
import components.appConfirmDialog
import components.appSheetActions
import components.errorState
import app.theme.AppTheme
import app.theme.Dimens

/**
 * The state holder drives the flow: bind, unbind and switch requests only raise callbacks, and the
 * screen shows a dialog or sheet once the matching flag comes back set in the state.
 */
@Composable
fun BindWechatScreen(
    state: BindWechatState,
    onRequestWxBind: () -> Unit,
    onDismissWxRebindConfirm: () -> Unit,
    onConfirmWxRebind: () -> Unit,
    onDismissMockAuth: () -> Unit,
    onConfirmMockAuth: () -> Unit,
    onDismissSuccess: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onRequestUnbind: () -> Unit,
    onDismissUnbind: () -> Unit,
    onUnbind: () -> Unit,
    onRetry: () -> Unit,
) {
    val colors = AppTheme.colors
    val appMessage = LocalAppMessage.current

    // Keyed on the message value, so the effect runs again only when that value changes;
    // onConsumeMessage is called right after showing the message so the state holder can drop it.
    LaunchedEffect(state.message) {
        state.message?.let {
            appMessage.show(it)
            onConsumeMessage()
        }
    }

    val wechatName = state.wechatName

    Column(modifier = modifier.fillMaxSize().background(Color.Transparent), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar(
            title = "微信身份",
            onBack = onBack,
            showBackButton = true,
            tag = "bind-wechat-screen.bind-wechat-screen.header",
        )

        // Caps the content at 332dp wide, so on wide screens it stays a narrow centred column
        // under the full-width nav bar.
        ScrollColumn(
            modifier = Modifier
                .widthIn(max = 332.dp)
                .padding(start = AppTheme.spacing.pageStart, end = AppTheme.spacing.pageEnd),
        ) {
            // The order matters: loading wins over everything, then a failed first load, and only
            // a loaded state reaches the card. The early returns leave just this lambda, so the
            // dialogs below still render.
            if (state.isLoading) {
                PageSkeleton(variant = SkeletonVariant.Form, rows = 2)
                return@ScrollColumn
            }

            if (!state.isLoaded) {
                // Falls back to a fixed message when the load failed without an error text.
                errorState(error = state.error ?: "绑定状态加载失败", onRetry = onRetry)
                return@ScrollColumn
            }

            // An error on an already loaded state is shown as a retry banner above the last known
            // binding, not as a full error page.
            state.error?.let {
                AppOfflineBanner(message = it, onRetry = onRetry)
                Spacer(Modifier.height(Dimens.gapMedium))
            }

            AppCard(
                contentPadding = PaddingValues(horizontal = AppTheme.spacing.cardHorizontal, vertical = 24.dp),
                tag = "bind-wechat-screen.bind-wechat-screen.card",
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(Dimens.gapSmall),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppAvatar(
                        avatarUrl = AppConfig.resolveImageUrl(state.binding.avatarUrl),
                        size = 72.dp,
                    )

                    // The heading and the main button both switch on isBound, while the name line
                    // below shows only when bound and falls back to generic text if wechatName is
                    // null.
                    AppText(
                        text = if (state.isBound) "已绑定微信" else "尚未绑定微信",
                        color = colors.titleColor,
                        style = AppTheme.type.labelStyle,
                    )

                    if (state.isBound) {
                        AppText(
                            text = wechatName ?: "已绑定",
                            color = colors.bodyColor,
                            style = AppTheme.type.captionStyle,
                        )
                    }
                }
            }

            Spacer(Modifier.height(Dimens.gapLarge))

            if (!state.isOauthEnabled) {
                AppNoticeBar(text = "微信授权暂不可用，请稍后重试。")
                Spacer(Modifier.height(Dimens.gapMedium))
            }

            // Submitting is checked before isBound, so while a request runs the button shows the
            // processing label whichever action it would start.
            PageButton(
                text = when {
                    state.isSubmitting -> "正在处理…"
                    state.isBound -> "解除绑定"
                    else -> "前往微信授权"
                },
                onClick = if (state.isBound) onRequestUnbind else onRequestWxBind,
                modifier = Modifier.fillMaxWidth(),
                variant = if (state.isBound) AppButtonVariant.Ghost else AppButtonVariant.Wechat,
                enabled = !state.isSubmitting && (state.isBound || state.isOauthEnabled),
                isLoading = state.isSubmitting,
                tag = "bind-wechat-screen.bind-wechat-screen.button",
            )

            if (state.isBound) {
                Spacer(Modifier.height(Dimens.gapMedium))
                // Switching reuses onRequestWxBind, so it needs OAuth like a fresh bind and is
                // disabled when it is off, even though unbind stays available.
                PageButton(
                    text = "切换微信身份",
                    onClick = onRequestWxBind,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSubmitting && state.isOauthEnabled,
                    tag = "bind-wechat-screen.bind-wechat-screen.button-2",
                )
                Spacer(Modifier.height(Dimens.gapMedium))
                AppNoticeBar(text = "切换前请确认账户归属，账户资产按实际身份保留。")
            }
        }
    }

    // Each dialog reads its own flag and none excludes the others, so if the state sets two flags
    // both dialogs are composed. isBusy passes the submitting flag so the dialog can show the
    // request in progress.
    if (state.isConfirmUnbind) {
        appConfirmDialog(
            title = "解除微信绑定？",
            message = "解绑后该微信将不再关联此账号，请确认仍有可用登录方式。",
            confirmText = "解除绑定",
            isBusy = state.isSubmitting,
            onConfirm = onUnbind,
            onDismiss = onDismissUnbind,
        )
    }

    if (state.isConfirmWxRebind) {
        appConfirmDialog(
            title = "更换绑定微信？",
            message = "更换后，原微信身份绑定会被覆盖，请确认要关联新的微信账号。",
            confirmText = "确认更换",
            isBusy = state.isSubmitting,
            onConfirm = onConfirmWxRebind,
            onDismiss = onDismissWxRebindConfirm,
        )
    }

    // Confirms the simulated authorization path, in which no WeChat app is opened; accepting calls
    // onConfirmMockAuth and declining calls onDismissMockAuth.
    if (state.isConfirmMockAuth) {
        appConfirmDialog(
            title = "模拟微信授权？",
            message = "当前是联调模式，不会打开微信：将用本机模拟授权码完成绑定，服务端据此派生固定的模拟微信身份（同一设备重复授权即同一身份）。",
            confirmText = "模拟授权",
            isBusy = state.isSubmitting,
            onConfirm = onConfirmMockAuth,
            onDismiss = onDismissMockAuth,
        )
    }

    // Copied into a local so the null check smart-casts it to a non-null String for the title text
    // below.
    val successTitle = state.successTitle
    if (successTitle != null) {
        AppBottomSheet(
            onDismiss = onDismissSuccess,
            tag = "bind-wechat-screen.bind-wechat-screen.sheet",
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(
                            colors.iconBackground,
                            RoundedCornerShape(Dimens.iconRadius),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    AppIcon(
                        icon = AppIcons.checkCircle,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colors.iconTint,
                    )
                }

                Spacer(Modifier.height(Dimens.gapMedium))
                AppText(
                    text = successTitle,
                    color = colors.titleColor,
                    style = AppTheme.type.labelStyle,
                )
                Spacer(Modifier.height(2.dp))
                // isSwitchedAccount picks the explanation: true when the WeChat identity already
                // belonged to another account that has now been logged in, false when the current
                // account simply gained the binding.
                AppText(
                    text = if (state.isSwitchedAccount) {
                        "该微信已绑定过账号，已为你登录那个账号；本机游客账户仍保留。"
                    } else {
                        "你可以返回继续使用当前账号。"
                    },
                    color = colors.bodyColor,
                    style = AppTheme.type.bodyStyle,
                    textAlign = TextAlign.Center,
                )
            }
            // The sheet's action calls onBack, which leaves the screen, while dismissing the sheet
            // any other way calls onDismissSuccess.
            appSheetActions {
                PageButton(
                    text = "返回",
                    onClick = onBack,
                )
            }
        }
    }
}
