package profile

import androidx.compose.runtime.Composable

/** The profile page under the name and parameters the nav layer calls it by; onAction leaves the page. */
@Composable
fun ProfileEditContent(
    state: ProfileEditState,
    onNicknameChange: (String) -> Unit,
    onSaveNickname: () -> Unit,
    onAvatarPicked: (ByteArray) -> Unit,
    onAvatarPickFailed: () -> Unit,
    onOpenBindPhone: () -> Unit,
    onOpenBindWechat: () -> Unit,
    onOpenIdentity: () -> Unit,
    onConsumeMessage: () -> Unit,
    onAction: () -> Unit,
    onTabSelect: () -> Unit,
    onRetryProfile: () -> Unit,
    onResetAvatar: () -> Unit,
) = ProfileEditScreen(
    state = state,
    onNicknameChange = onNicknameChange,
    onSaveNickname = onSaveNickname,
    onAvatarPicked = onAvatarPicked,
    onAvatarPickFailed = onAvatarPickFailed,
    onOpenBindPhone = onOpenBindPhone,
    onOpenWechatBind = onOpenBindWechat,
    onOpenRealName = onOpenIdentity,
    onConsumeMessage = onConsumeMessage,
    onBack = onAction,
    onSilentRefresh = onTabSelect,
    onRetry = onRetryProfile,
    onExtraAction = onResetAvatar,
)
