package app.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppBottomSheet
import app.ui.components.AppButton
import app.ui.components.AppSheetActions
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.api.ErrorMapper
import kotlinx.coroutines.launch

/**
 * Shows the invite code and the current account name, and derives the status text and buttons from
 * four states: checking, errorMessage, bound and sheetOpen. For a non-guest user, binding needs
 * bound to be false and no error to be shown.
 */
@Composable
fun InviteLinkPrompt(container: SdkHost, code: String, onLogin: () -> Unit, onMessage: (String) -> Unit) {
    // Each state is keyed on code, so a new code resets it. Because checking starts as true, the
    // first frame shows loading text and no primary button.
    var checking by remember(code) { mutableStateOf(true) }
    var errorMessage by remember(code) { mutableStateOf<String?>(null) }
    var bound by remember(code) { mutableStateOf(false) }
    // While a bind request is running, this is true. During that time the sheet is not visible,
    // dismissing does not pop, both buttons are disabled, and the label reads "关联中…".
    var sheetOpen by remember(code) { mutableStateOf(false) }
    var accountName by remember(code) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The account is read once per composition. It keys the check effect, and it is compared again
    // when binding to catch an account switch.
    val accountId = container.session.accountId
    // Runs the invite lookup and then the account sync in order. If both fail, the sync error
    // overwrites the invite error. If the lookup fails, bound keeps its earlier value.
    suspend fun bindAccountFlow() {
        checking = true
        errorMessage = null
        when (val result = container.inviteRepository.getMyInvite()) {
            is Result.Success -> bound = result.value.isBound
            is Result.Failure -> errorMessage = ErrorMapper.map(result.error)
        }
        when (val result = container.auth.syncAccount()) {
            is Result.Success -> accountName = result.value.nickname
            is Result.Failure -> errorMessage = ErrorMapper.map(result.error)
        }
        checking = false
    }
    // Changing the code or the account cancels any running check and starts a new one.
    LaunchedEffect(code, accountId) { bindAccountFlow() }
    // Popping on dismiss is blocked while a bind is running, so the screen cannot close partway
    // through.
    AppBottomSheet(onDismissRequest = { if (!sheetOpen) container.navigator.pop() }, visible = !sheetOpen, title = "确认邀请关系", contentTag = "invite-link-prompt.load.sheet", content = {
        Column(modifier = Modifier.fillMaxWidth().background(AppTheme.colors.cardBackground, RoundedCornerShape(Dimens.spacing12Third)).padding(Dimens.spacing12), verticalArrangement = Arrangement.spacedBy(Dimens.spacing8), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.spacing16), verticalAlignment = Alignment.Top) {
                ConfiguredText("邀请码", textStyle = AppTheme.type.body, color = AppTheme.colors.textPrimary)
                ConfiguredText(code, modifier = Modifier.weight(1f), textAlign = TextAlign.End, color = AppTheme.colors.textSecondary, textStyle = AppTheme.type.caption)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.spacing16), verticalAlignment = Alignment.Top) {
                ConfiguredText("当前账号", textStyle = AppTheme.type.body, color = AppTheme.colors.textPrimary)
                val name = accountName
                // A non-blank synced nickname comes first. If there is none, the text depends on
                // state. For example, with a blank nickname, checking false and a guest session,
                // it shows "游客".
                val displayName = if (!name.isNullOrBlank()) name else if (checking) "读取中…" else if (container.session.isGuest) "游客" else "当前登录账号"
                ConfiguredText(displayName, modifier = Modifier.weight(1f), textAlign = TextAlign.End, color = AppTheme.colors.textSecondary, textStyle = AppTheme.type.body)
            }
        }
        Spacer(Modifier.height(Dimens.spacing12))
        val status = if (checking) "正在检查邀请关系…" else if (errorMessage != null) errorMessage ?: "" else if (bound) "当前账号已有关联关系，无需重复绑定。" else if (container.session.isGuest) "请先完成微信登录，再确认邀请关系。奖励资格与实际到账以平台规则为准。" else "确认后将关联此邀请人。奖励资格与实际到账以平台规则为准。"
        val statusColor = if (errorMessage != null) AppTheme.colors.error else AppTheme.colors.textPrimary
        ConfiguredText(status, textStyle = AppTheme.type.body, color = statusColor)
        AppSheetActions {
            // No primary button appears while checking. An error shows a retry that reruns the
            // full check. When bound is true with no error, only the outline button is left.
            if (checking) Unit else if (errorMessage != null) AppButton(text = "重新检查", onClick = { scope.launch { bindAccountFlow() } }) else if (!bound) { val label = if (container.session.isGuest) "微信登录后继续" else if (sheetOpen) "关联中…" else "确认关联"
                // A guest tap goes straight to onLogin and leaves sheetOpen alone. Otherwise
                // sheetOpen is set before the coroutine starts, which disables the button at once
                // against repeat taps.
                AppButton(text = label, onClick = { if (container.session.isGuest) onLogin() else { sheetOpen = true; scope.launch {
                            // The signed-in account changed since the prompt was composed
                            if (container.session.accountId != accountId) { sheetOpen = false; errorMessage = "账号已变化，请重新确认" } else { when (val result = container.inviteRepository.bindInviteCode(code)) { is Result.Success -> {
                                // The screen pops before the reward and message appear. With a
                                // reward of 5, the notifier shows it and the message is "邀请关联成功".
                                // With 0, only the no-reward message is sent.
                                container.navigator.pop(); val reward = result.value.newUserRewardAmount
                                if (reward > 0) container.rewardNotifier.show(title = "新人奖励", rewardAmount = reward)
                                onMessage(if (reward > 0) "邀请关联成功" else "邀请关联成功，本次未发放新人奖励")
                            }; is Result.Failure -> errorMessage = ErrorMapper.map(result.error) }
                            // Clears the busy flag after both success and failure of the bind
                            // call. The account-change branch clears it by itself.
                            sheetOpen = false } } } }, enabled = !sheetOpen) }
            // Says "完成" once bound is true, and "暂不关联" otherwise. Either way it only pops the
            // screen.
            AppButton(text = if (bound) "完成" else "暂不关联", onClick = { container.navigator.pop() }, style = ButtonStyle.Outline, enabled = !sheetOpen)
        }
    })
}
