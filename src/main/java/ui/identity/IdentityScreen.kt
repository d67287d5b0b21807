/*
 * Renders the real-name verification page for a Session. IdentityScreen reads the session's
 * identityState and passes it to IdentityContent along with the session's handlers as callbacks,
 * and IdentityContent draws only from that state. The content picks one view in a fixed order: an
 * error with retry, a loading skeleton, a WeChat-login prompt when the account is not bound, a
 * read-only card of the stored identity once verified, or else an entry form with name, ID number,
 * a consent checkbox and a submit button. Edits flow back through onName, onIdCard and onConsent,
 * and a pending state.message is shown once through the shared message host and then consumed.
 */
package ui.identity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.format.DateFormatter
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.Checkbox
import app.ui.components.ConfiguredText
import app.ui.components.IconTile
import app.ui.components.KeyValueRow
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.RenderBlockButton
import app.ui.components.ScrollColumn
import app.ui.components.SkeletonKind
import app.ui.components.TextField
import app.ui.components.emptyState
import app.ui.components.errorState
import app.ui.components.noticeBar

/**
 * Reads a fresh snapshot from vm.identityState on each composition; the function references are
 * bound to this vm, so IdentityContent never touches Session directly.
 */
@Composable
fun IdentityScreen(
    vm: Session,
    onBack: () -> Unit,
    onOpenWechatLogin: () -> Unit,
) {
    val state = vm.identityState
    IdentityContent(
        state = state,
        onBack = onBack,
        onOpenWechatLogin = onOpenWechatLogin,
        onName = vm::name,
        onIdCard = vm::idCard,
        onConsent = vm::consent,
        onSubmit = vm::submit,
        onRetry = vm::load,
        onConsumeMessage = vm::consumeMessage,
    )
}

/**
 * Nothing here changes state: every value shown comes from state, and every user action is
 * reported through one of the callbacks.
 */
@Composable
fun IdentityContent(
    state: IdentityState,
    onBack: () -> Unit,
    onOpenWechatLogin: () -> Unit,
    onName: (String) -> Unit,
    onIdCard: (String) -> Unit,
    onConsent: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onConsumeMessage: () -> Unit,
) {
    val colors = AppTheme.colors
    val messageState = LocalAppMessage.current
    val messageText = state.message
    // Shows a pending message once, then clears it.
    LaunchedEffect(messageText) {
        val current = state.message
        if (current != null) {
            messageState.show(current)
            onConsumeMessage()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppNavBar(
            title = "实名认证",
            leading = onBack,
            testTag = "identity-screen.identity-screen.header",
        )
        // Error wins over loading: with loading true and error non-null, the error view with retry
        // is shown rather than the skeleton.
        when {
            state.error != null -> errorState(message = state.error, onRetry = onRetry)
            state.loading -> PageSkeleton(
                kind = SkeletonKind.Form,
                modifier = Modifier.padding(top = AppTheme.dimens.spacing22),
            )
            else -> ScrollColumn(
                modifier = Modifier.padding(
                    start = AppTheme.dimens.pageStart,
                    end = AppTheme.dimens.pageEnd,
                ),
            ) {
                when {
                    // Binding is checked before verification, so an unbound account sees the login
                    // prompt even when state.identity.verified is true.
                    !state.wechatBound -> emptyState(
                        title = "请先微信登录",
                        body = "微信登录后即可核验本人身份，当前账户与积累会保留。",
                        ctaText = "微信登录",
                        onAction = onOpenWechatLogin,
                    )
                    // The verified card shows the values stored in state.identity, not the name
                    // and idCard typed into the form fields.
                    state.identity.verified -> AppCard(
                        testTag = "identity-screen.identity-screen.card",
                    ) {
                        IconTile(icon = AppIcons.lock)
                        Spacer(modifier = Modifier.height(Dimens.itemSpacing))
                        ConfiguredText(
                            text = "实名认证已完成",
                            style = AppTheme.type.titleStyle(),
                            color = colors.titleColor,
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        ConfiguredText(
                            text = "你的实名信息已核验，以下信息已脱敏。",
                            style = AppTheme.type.bodyStyle().copy(lineHeight = 20.4.sp),
                            color = colors.bodyColor,
                        )
                        Spacer(modifier = Modifier.height(Dimens.itemSpacing))
                        // A null stored name or ID number renders as a blank value rather than
                        // failing.
                        KeyValueRow(label = "姓名", value = state.identity.name.orEmpty())
                        KeyValueRow(label = "身份证号码", value = state.identity.idCard.orEmpty())
                        KeyValueRow(
                            label = "认证时间",
                            value = DateFormatter.format(state.identity.verifiedAt),
                        )
                    }
                    else -> {
                        noticeBar(message = "请使用本人信息。认证结果以核验渠道返回为准。")
                        Spacer(modifier = Modifier.height(12.dp))
                        // One flag drives every input and the button, so nothing can be edited or
                        // resubmitted while a submission is in flight; once submitting turns
                        // false, everything is enabled again.
                        val enabled = !state.submitting
                        AppCard(
                            testTag = "identity-screen.identity-screen.card-2",
                        ) {
                            TextField(
                                value = state.name,
                                onValueChange = onName,
                                placeholder = "",
                                label = "真实姓名",
                                enabled = enabled,
                                testTag = "identity-screen.identity-screen.input",
                            )
                            Spacer(modifier = Modifier.height(Dimens.itemSpacing))
                            KeyValueRow(label = "证件类型", value = "居民身份证")
                            Spacer(modifier = Modifier.height(Dimens.itemSpacing))
                            // The ID field is a plain text field; any length or format rule for
                            // the number is not applied in this composable.
                            TextField(
                                value = state.idCard,
                                onValueChange = onIdCard,
                                placeholder = "",
                                label = "证件号码",
                                enabled = enabled,
                                testTag = "identity-screen.identity-screen.input-2",
                            )
                            Spacer(modifier = Modifier.height(Dimens.itemSpacing))
                            // Consent is only recorded through onConsent here; its value does not
                            // feed the button's enabled flag.
                            Checkbox(
                                checked = state.consent,
                                onCheckedChange = onConsent,
                                label = "我确认使用本人信息，并同意将姓名和身份证号码提交至阿里云进行身份核验。",
                                enabled = enabled,
                            )
                            Spacer(modifier = Modifier.height(Dimens.itemSpacing))
                            ConfiguredText(
                                text = "核验成功后加密保存，页面仅展示脱敏信息。",
                                style = AppTheme.type.bodyStyle().copy(lineHeight = 20.4.sp),
                                color = colors.bodyColor,
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        // Enablement depends only on submitting, so the button is tappable with
                        // empty fields or consent unchecked; while submitting, the label switches
                        // to the in-progress text and submitting is also passed as the loading
                        // flag.
                        RenderBlockButton(
                            text = if (state.submitting) "正在核验…" else "提交核验",
                            onClick = onSubmit,
                            enabled = enabled,
                            loading = state.submitting,
                        )
                    }
                }
            }
        }
    }
}
