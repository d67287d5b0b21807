/*
 * Three composables adapt the account screens to the callback names the navigation passes. Each
 * forwards its state and lambdas, unchanged, to BindPhoneScreen, WechatLoginScreen or
 * BindWechatScreen under the target's parameter names. None of them holds state or adds logic.
 * Some renames change what a callback means, so check the mapping before wiring one: in
 * bindPhoneScreen, onNavigateToLogin becomes the screen's onRetry and onSmsChange becomes its
 * onSmsCodeChange.
 */
package app.account.bind

import androidx.compose.runtime.Composable

// The account screens under the names and parameters the nav layer calls them by.

@Composable
fun bindPhoneScreen(
    state: BindPhoneState,
    onPhoneChange: (String) -> Unit,
    onSmsChange: (String) -> Unit,
    onSendSms: () -> Unit,
    onBindPhone: () -> Unit,
    onDismissSuccess: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    onNavigateToLogin: () -> Unit,
) = BindPhoneScreen(
    state = state,
    onPhoneChange = onPhoneChange,
    onSmsCodeChange = onSmsChange,
    onSendSms = onSendSms,
    onBindPhone = onBindPhone,
    onDismissSuccess = onDismissSuccess,
    onConsumeMessage = onConsumeMessage,
    onBack = onBack,
    onRetry = onNavigateToLogin,
)

/** onPhoneClick closes the success sheet; onSwitchAccount leaves without logging in. */
@Composable
fun WechatLoginContent(
    state: WechatLoginState,
    onLoginClick: () -> Unit,
    onMockDismiss: () -> Unit,
    onMockConfirm: () -> Unit,
    onPhoneClick: () -> Unit,
    onMessageConsumed: () -> Unit,
    onBackClick: () -> Unit,
    onSwitchAccount: () -> Unit,
) = WechatLoginScreen(
    state = state,
    onRequestLogin = onLoginClick,
    onDismissMockConfirm = onMockDismiss,
    onConfirmMock = onMockConfirm,
    onDismissSuccess = onPhoneClick,
    onConsumeMessage = onMessageConsumed,
    onContinueBrowsing = onSwitchAccount,
    onBack = onBackClick,
)

/**
 * Each of the twelve callbacks reaches BindWechatScreen exactly once. Names differ on the bind,
 * rebind and unbind paths: onBindWechat becomes onRequestWxBind, onConfirmWechatRebind becomes
 * onConfirmWxRebind, onDismissUnbindConfirm becomes onDismissUnbind and onConfirmUnbind becomes
 * onUnbind. onClearMessage also changes, and the screen calls it onConsumeMessage.
 */
@Composable
fun BindWechatContent(
    state: BindWechatState,
    onBindWechat: () -> Unit,
    onDismissRebindConfirm: () -> Unit,
    onConfirmWechatRebind: () -> Unit,
    onDismissMockAuth: () -> Unit,
    onConfirmMockAuth: () -> Unit,
    onDismissSuccess: () -> Unit,
    onClearMessage: () -> Unit,
    onBack: () -> Unit,
    onRequestUnbind: () -> Unit,
    onDismissUnbindConfirm: () -> Unit,
    onConfirmUnbind: () -> Unit,
    onRetry: () -> Unit,
) = BindWechatScreen(
    state = state,
    onRequestWxBind = onBindWechat,
    onDismissWxRebindConfirm = onDismissRebindConfirm,
    onConfirmWxRebind = onConfirmWechatRebind,
    onDismissMockAuth = onDismissMockAuth,
    onConfirmMockAuth = onConfirmMockAuth,
    onDismissSuccess = onDismissSuccess,
    onConsumeMessage = onClearMessage,
    onBack = onBack,
    onRequestUnbind = onRequestUnbind,
    onDismissUnbind = onDismissUnbindConfirm,
    onUnbind = onConfirmUnbind,
    onRetry = onRetry,
)
