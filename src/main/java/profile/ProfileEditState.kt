/*
 * An immutable snapshot of the profile page that ProfileViewModel replaces through copy. Two
 * derived flags gate saving.
 */
package profile

import app.model.WechatBinding

/**
 * 个人资料页状态。pendingNickname 是待展示的一次性提示，展示后由 consumeMessage 清掉；
 * savedNickname 是服务端当前昵称，输入与它不同才算有改动。
 */
data class ProfileEditState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val statusText: String = "",
    val nickname: String = "",
    val savedNickname: String = "",
    val avatarUrl: String? = null,
    val avatarBytes: ByteArray? = null,
    val phone: String? = null,
    val wechatBinding: WechatBinding = WechatBinding.empty(),
    val realNameStatus: String = "未认证",
    val isLocked: Boolean = false,
    val isSaving: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val pendingNickname: String? = null,
) {
    /**
     * The length is counted after trimming: "  ab " is valid, and an all-blank name is not.
     */
    val isNicknameValid: Boolean get() = nickname.trim().length in 1..32

    /**
     * Because the input is trimmed before comparing, trailing spaces alone never count as a
     * change.
     */
    val isDirty: Boolean get() = nickname.trim() != savedNickname
}

/** The name the profile screen reads the binding flag by. */
val WechatBinding.isBound: Boolean get() = bound
