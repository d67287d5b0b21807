/*
 * Renders the phone-binding page entirely from one BindPhoneState and reports every user action
 * back through callbacks, keeping no state of its own. The body shows exactly one of four views,
 * checked in priority order: a loading skeleton, a sign-in prompt for guests, a read-only card for
 * an already bound number, or the entry form with phone field, SMS code field and send button. Two
 * effects turn state into one-off side effects: an already-bound flag shows a notice and navigates
 * back, and any pending message is shown and then handed back for consumption. A non-null success
 * string opens a bottom sheet on top of whichever view is active.
 */
package app.account.bind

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.config.AppConfig
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppTextField
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.IconTile
import app.ui.components.KeyValueRow
import app.ui.components.LocalAppMessage
import app.ui.components.PageSkeleton
import app.ui.components.RenderBlockButton
import app.ui.components.RenderButton
import app.ui.components.ScrollColumn
import app.ui.components.appBottomSheet
import app.ui.components.appSheetActions
import app.ui.components.noticeBar

/**
 * The caller owns all state, so each keystroke and tap goes out through a callback and returns as
 * a new state. onRetry defaults to onBack, so without an explicit value the guest's sign-in button
 * only navigates back.
 */
@Composable
fun BindPhoneScreen(
    state: BindPhoneState,
    onPhoneChange: (String) -> Unit,
    onSmsCodeChange: (String) -> Unit,
    onSendSms: () -> Unit,
    onBindPhone: () -> Unit,
    onDismissSuccess: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit = onBack,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val appMessage = LocalAppMessage.current

    // Keyed on the flag, so this runs on first composition and again whenever the flag changes; a
    // true value shows a notice and leaves the page at once, before the form can be used.
    LaunchedEffect(state.isAlreadyBound) {
        if (state.isAlreadyBound) {
            appMessage.show("当前账号已绑定手机号，无需重复绑定")
            onBack()
        }
    }

    // The effect restarts only when the message value changes. onConsumeMessage is called right
    // after showing so the caller can clear it, because setting the same text again with no change
    // in between would not retrigger the effect.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            appMessage.show(message)
            onConsumeMessage()
        }
    }

    // Only length and the leading character are checked, not that every character is a digit: an
    // 11-character string starting with "1" passes, while a 10-character one or one starting with
    // "2" fails.
    val phoneValid = state.phone.length == 11 && state.phone.startsWith("1")
    // Exactly six characters are required, so "12345" and "1234567" both fail.
    val smsValid = state.smsCode.length == 6
    // Binding is also blocked while a submit or load is in flight, so a second tap during
    // submission cannot fire onBindPhone twice.
    val canBind = phoneValid && smsValid && !state.isSubmitting && !state.isLoading

    Column(
        modifier = modifier.fillMaxSize().background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppNavBar(
            title = "绑定手机号",
            onBack = onBack,
            testId = "bind-phone-screen.bind-phone-screen.header",
        )

        ScrollColumn(
            Modifier.padding(
                start = AppTheme.dimens.pagePaddingStart,
                end = AppTheme.dimens.pagePaddingEnd,
            ),
        ) {
            // Branches are tested in order, so loading wins over everything else, and a guest sees
            // the sign-in prompt even if maskedPhone is set.
            when {
                state.isLoading -> PageSkeleton(AppIcon.Form, rows = 2)
                state.isGuest -> AppCard(testId = "bind-phone-screen.bind-phone-screen.card") {
                    IconTile(AppIcons.phone, size = 48.dp)
                    Spacer(Modifier.height(Dimens.spacing12))
                    ConfiguredText(
                        "请先微信登录",
                        color = colors.textPrimary,
                        style = AppTheme.type.title,
                    )
                    Spacer(Modifier.height(6.dp))
                    ConfiguredText(
                        "手机号不是登录方式。微信登录后，可以把手机号作为可选联系方式绑定。",
                        color = colors.textSecondary,
                        style = AppTheme.type.body,
                    )
                    Spacer(Modifier.height(Dimens.spacing12))
                    RenderBlockButton("微信登录", onRetry)
                }
                // A non-null maskedPhone is treated as already bound: the number is shown
                // read-only and the only action offered is going back, with no form.
                state.maskedPhone != null -> {
                    AppCard(testId = "bind-phone-screen.bind-phone-screen.card-2") {
                        KeyValueRow("手机号", state.maskedPhone)
                        KeyValueRow("绑定状态", "已绑定")
                    }
                    Spacer(Modifier.height(Dimens.spacing12))
                    noticeBar("当前账户已绑定手机号，无需重复绑定。")
                    Spacer(Modifier.height(Dimens.spacing12))
                    RenderBlockButton("返回上一页", onBack)
                }
                else -> {
                    AppCard(
                        contentPadding = PaddingValues(AppTheme.dimens.spacing32Fourth),
                        testId = "bind-phone-screen.bind-phone-screen.card-3",
                    ) {
                        // Both fields are disabled during submission so the values being submitted
                        // cannot change while the request is pending.
                        AppTextField(
                            value = state.phone,
                            onValueChange = onPhoneChange,
                            placeholder = "请输入手机号",
                            label = "手机号",
                            keyboardType = KeyboardType.Phone,
                            enabled = !state.isSubmitting,
                            testId = "bind-phone-screen.bind-phone-screen.input",
                        )
                        Spacer(Modifier.height(18.dp))
                        ConfiguredText(
                            "短信验证码",
                            color = colors.textPrimary,
                            style = AppTheme.type.label,
                        )
                        Spacer(Modifier.height(Dimens.spacing8))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppTextField(
                                value = state.smsCode,
                                onValueChange = onSmsCodeChange,
                                placeholder = "6 位验证码",
                                modifier = Modifier.weight(1f),
                                keyboardType = KeyboardType.Number,
                                enabled = !state.isSubmitting,
                                testId = "bind-phone-screen.bind-phone-screen.input-2",
                            )
                            // While a countdown runs the button shows the remaining seconds, e.g.
                            // a countdown of 42 shows "42s"; at 0 it switches back to the request
                            // label.
                            val codeText = if (state.countdown > 0) "${state.countdown}s" else "获取验证码"
                            // Sending a code needs a valid phone number and no pending request or countdown
                            val sendEnabled = phoneValid && state.countdown == 0 && !state.isSending && !state.isSubmitting
                            // The fixed width keeps the button from resizing as its label switches
                            // between the countdown and the request text.
                            RenderButton(
                                text = codeText,
                                onClick = onSendSms,
                                variant = ButtonStyle.Ghost,
                                modifier = Modifier.width(112.dp).heightIn(min = Dimens.controlHeight),
                                enabled = sendEnabled,
                                size = ButtonSize.Md,
                                testId = "bind-phone-screen.bind-phone-screen.button",
                            )
                        }
                        Spacer(Modifier.height(Dimens.spacing12))
                        // Enabled only while canBind holds; the screen does not validate again on
                        // click, so onBindPhone relies on this flag.
                        RenderBlockButton("绑定并继续", onBindPhone, enabled = canBind)
                    }
                }
            }
        }
    }

    // Drawn after the Column, so it appears over whichever branch is showing whenever succeeded is
    // non-null; the string itself becomes the sheet's title.
    state.succeeded?.let { success ->
        appBottomSheet(onDismiss = onDismissSuccess, testId = "bind-phone-screen.bind-phone-screen.sheet") {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(64.dp).background(colors.successContainer, RoundedCornerShape(Dimens.radiusLarge)),
                    contentAlignment = Alignment.Center,
                ) {
                    ConfiguredIcon(AppIcons.checkCircle, null, Modifier.size(30.dp), tint = colors.success)
                }
                Spacer(Modifier.height(Dimens.spacing12))
                ConfiguredText(
                    success,
                    color = colors.textPrimary,
                    style = AppTheme.type.title,
                )
                Spacer(Modifier.height(2.dp))
                // The brand name is read from AppConfig at composition time and interpolated into
                // the reassurance text.
                ConfiguredText(
                    "返回后即可继续刚才的操作；绑定不影响已有的${AppConfig.brandName}与记录。",
                    color = colors.textSecondary,
                    style = AppTheme.type.body,
                    textAlign = TextAlign.Center,
                )
            }
            // Dismissing the sheet calls onDismissSuccess, while this button calls onBack and so
            // leaves the page rather than just closing the sheet.
            appSheetActions {
                RenderBlockButton("返回", onBack)
            }
        }
    }
}
