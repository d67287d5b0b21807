/*
 * Keeps the profile page in one Compose-observed state field, loads the account on creation, and
 * reloads on load or silentRefresh. Each server call runs in viewModelScope, and the branches
 * build on the state as it stands when the response arrives. Successful profile responses pass
 * through applyMe, so the saved nickname, avatar, phone and labels follow the server. isSaving and
 * isUploadingAvatar stop overlapping writes. One-shot messages go in pendingNickname until
 * consumeMessage clears them.
 */
package profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.model.AppMe
import kotlinx.coroutines.launch

/**
 * 个人资料：GET /app/me 与微信绑定状态；改昵称、随机头像走 PATCH /app/me，换头像走 POST /app/me/avatar。
 */
class ProfileViewModel(
    private val container: SdkHost,
) : ViewModel() {
    var state by mutableStateOf(ProfileEditState())
        private set

    init {
        load()
    }

    fun load() {
        // statusText stays empty until the first applyMe. The spinner therefore shows on the first
        // load, while later reloads keep the content on screen; the old error is cleared either
        // way.
        state = state.copy(isLoading = state.statusText.isEmpty(), errorMessage = null)
        refreshProfile()
    }

    fun silentRefresh() {
        // A refresh is skipped during a save or upload, so its response cannot overwrite the
        // write's result.
        if (!state.isSaving && !state.isUploadingAvatar) refreshProfile()
    }

    private fun refreshProfile() {
        viewModelScope.launch {
            when (val result = container.authService.me()) {
                is Result.Success -> {
                    // A failed WeChat status call leaves this null, and the previous binding is
                    // kept.
                    val binding = (container.wechatRepository.fetchWechatStatus() as? Result.Success)?.value
                    applyMe(result.value)
                    state = state.copy(isLoading = false, wechatBinding = binding ?: state.wechatBinding)
                }
                is Result.Failure -> state = state.copy(isLoading = false, errorMessage = ErrorMapper.toMessage(result.error))
            }
        }
    }

    // An unsaved nickname edit survives a refresh; otherwise the field follows the server.
    private fun applyMe(me: AppMe) {
        // Before the first load, statusText is empty, so the field always takes the server
        // nickname. After that, a dirty edit is kept. For example, with the server at "A" and "B"
        // typed, a refresh keeps "B" and sets savedNickname to "A".
        val edited = state.isDirty && state.statusText.isNotEmpty()
        state = state.copy(
            statusText = if (me.isGuest) "游客" else "已登录",
            savedNickname = me.nickname,
            nickname = if (edited) state.nickname else me.nickname,
            avatarUrl = me.avatarUrl,
            phone = me.maskedPhone,
            realNameStatus = if (me.realName.verified) "已认证" else "未认证",
            isLocked = me.isGuest,
        )
    }

    fun onNicknameChange(value: String) {
        // The cap of 32 matches the upper bound of isNicknameValid.
        state = state.copy(nickname = value.take(32))
    }

    fun saveNickname() {
        // Nothing happens while a save is running, or when the trimmed name is empty, longer than
        // 32 or unchanged.
        if (state.isSaving || !state.isNicknameValid || !state.isDirty) return
        state = state.copy(isSaving = true)
        viewModelScope.launch {
            // The nickname is trimmed at send time.
            state = when (val result = container.authService.updateProfile(state.nickname.trim())) {
                is Result.Success -> {
                    applyMe(result.value)
                    // applyMe compared against the old savedNickname and so kept the typed text.
                    // This line replaces it with the server's value, e.g. " Bob " becomes "Bob".
                    state.copy(isSaving = false, nickname = result.value.nickname, pendingNickname = "昵称已保存")
                }
                is Result.Failure -> state.copy(isSaving = false, pendingNickname = ErrorMapper.toMessage(result.error))
            }
        }
    }

    /** The bytes are kept until the upload succeeds, so a failed upload can be retried from the screen. */
    fun uploadAvatar(bytes: ByteArray) {
        // Only one upload runs at a time; a second pick during an upload is dropped, bytes
        // included.
        if (state.isUploadingAvatar) return
        state = state.copy(avatarBytes = bytes, isUploadingAvatar = true)
        viewModelScope.launch {
            state = when (val result = container.authService.uploadAvatar(bytes)) {
                is Result.Success -> state.copy(
                    avatarUrl = result.value,
                    avatarBytes = null,
                    isUploadingAvatar = false,
                    pendingNickname = "头像已更新",
                )
                is Result.Failure -> state.copy(isUploadingAvatar = false, pendingNickname = ErrorMapper.toMessage(result.error))
            }
        }
    }

    fun onAvatarPickFailed() {
        // pendingNickname carries every one-shot message, not only the nickname ones.
        state = state.copy(pendingNickname = "读取图片失败，请换一张重试")
    }

    fun resetAvatar() {
        // This shares the isSaving flag, so a nickname save and a reset never run together.
        if (state.isSaving || state.isUploadingAvatar) return
        state = state.copy(isSaving = true)
        viewModelScope.launch {
            // It sends savedNickname rather than the field text, so an unsaved edit is not saved
            // here, and applyMe keeps it in the field.
            state = when (val result = container.authService.updateProfile(state.savedNickname, resetRandomName = true)) {
                is Result.Success -> {
                    applyMe(result.value)
                    state.copy(isSaving = false, avatarBytes = null, pendingNickname = "已换成随机头像")
                }
                is Result.Failure -> state.copy(isSaving = false, pendingNickname = ErrorMapper.toMessage(result.error))
            }
        }
    }

    fun consumeMessage() {
        // This must run after the screen shows the message; otherwise the same text stays pending.
        state = state.copy(pendingNickname = null)
    }

    /** Drops unsaved edits; the view model is shared with home and outlives the screen. */
    fun clearPending() {
        // The in-flight flags are left alone, so a running save or upload still finishes and
        // writes its result.
        state = state.copy(nickname = state.savedNickname, avatarBytes = null, pendingNickname = null)
    }
}
