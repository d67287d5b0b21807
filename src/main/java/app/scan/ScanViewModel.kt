/*
 * Turns scanned or pasted text into an invite link for the connectivity layer, a raw result kept
 * as is, or an eight-digit family number that is looked up and can then be joined. Each change
 * replaces the whole ScanState through copy. The usual order is submitText, then joinFamily
 * loading the preview, then loadPeek sending the join request. clearJoinState empties the lookup
 * so another code is accepted.
 */
package app.scan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiException
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.config.AppConfig
import app.model.CapabilityKind
import app.model.FamilyPeek
import kotlinx.coroutines.launch

class ScanViewModel(private val container: SdkHost) : ViewModel() {
    var state by mutableStateOf(ScanState())
        private set

    fun setCameraGranted(granted: Boolean) {
        state = state.copy(cameraGranted = granted)
    }

    fun submitText(text: String) {
        // Input is ignored while a lookup or join is running or an earlier preview or result is
        // still set, so one scan is handled at a time until clearJoinState.
        if (state.peekLoading) return
        if (state.peek != null) return
        if (state.result != null) return
        if (state.joining) return
        val raw = text.trim()
        if (raw.isEmpty()) {
            state = state.copy(message = "没有识别到二维码，请重新选择图片")
            return
        }
        // Only exactly eight digits, such as "12345678", count as a family number; "1234 5678" or
        // nine digits take the link path.
        if (!CODE_PATTERN.matches(raw)) {
            // First synchronous try without an invite code; a true return means the text was
            // consumed.
            if (container.connectivity.handleInviteUri(raw)) return
            val isHttpsScheme = raw.startsWith("https://") ||
                (AppConfig.instance.isDebug && raw.startsWith("http://"))
            if (isHttpsScheme) {
                // Raised before launching so the guards above reject another scan during the
                // invite fetch.
                state = state.copy(peekLoading = true)
                viewModelScope.launch {
                    // A failed invite lookup yields null, and the link is still tried without a
                    // code.
                    val inviteCode = (container.rewardService.getMyInvite() as? Result.Success)
                        ?.value?.inviteCode
                    val handled = container.connectivity.handleInviteUri(raw, inviteCode)
                    state = state.copy(
                        result = if (handled) null else raw,
                        peekLoading = false,
                    )
                }
                return
            }
            // Other text is kept verbatim as the result.
            state = state.copy(result = raw)
            return
        }
        // Family codes are rejected while the family capability is disabled.
        if (!container.cacheStore.isEnabled(CapabilityKind.Family)) {
            state = state.copy(result = raw, message = "家庭计划功能暂未开放")
            return
        }
        joinFamily(raw)
    }

    /**
     * Clears only the message; lookup, result and join flags stay.
     */
    fun reset() {
        state = state.copy(message = null)
    }

    fun loadPeek() {
        // Sends the join request for the previewed family, and returns early with no family number
        // or while a join is running.
        val familyNo = state.peek?.family?.familyNo ?: return
        if (state.joining) return
        state = state.copy(joining = true)
        viewModelScope.launch {
            when (val result = container.eventService.joinFamily(familyNo)) {
                is Result.Success -> state = state.copy(joining = false, joined = true)
                is Result.Failure -> {
                    // The preview stays but becomes unjoinable, with reason taken from the API
                    // code.
                    val message = ErrorMapper.toMessage(result.error)
                    state = state.copy(
                        joining = false,
                        peekError = message,
                        peek = state.peek?.copy(
                            reason = toErrorCode(result.error),
                            canJoin = false,
                        ),
                    )
                }
            }
        }
    }

    fun clearJoinState() {
        // Leaves joined and message untouched.
        state = state.copy(familyNo = null, peek = null, peekError = null, result = null)
    }

    fun joinFamily(familyNo: String) {
        // Raising peekLoading here also blocks submitText until the lookup ends.
        state = state.copy(familyNo = familyNo, peekLoading = true, peekError = null)
        viewModelScope.launch {
            // A failed lookup still stores a placeholder preview, so peek is non-null and scans
            // stay blocked until clearJoinState.
            when (val result = container.eventService.peekFamily(familyNo)) {
                is Result.Success -> state = state.copy(peek = result.value, peekLoading = false)
                is Result.Failure -> state = state.copy(
                    peek = FamilyPeek(false, false, null, null),
                    peekError = ErrorMapper.toMessage(result.error),
                    peekLoading = false,
                )
            }
        }
    }

    fun retryJoin() {
        val familyNo = state.familyNo ?: return
        joinFamily(familyNo)
    }

    /**
     * Maps four ApiException codes to reasons, e.g. 120001 gives "full"; anything else gives null.
     */
    private fun toErrorCode(e: Throwable): String? = when {
        e is ApiException -> when (e.code) {
            120000 -> "not_found"
            120001 -> "full"
            120002 -> "already_in_family"
            120004 -> "dissolved"
            else -> null
        }
        else -> null
    }

    companion object {
        private val CODE_PATTERN = Regex("^\\d{8}\$")
    }

    // The names the scan nav content and its references call these actions by (in ScanScreen's
    // order: camera permission, code, album code, retry peek, dismiss peek, confirm join,
    // consume message).
    fun setMessage(granted: Boolean) = setCameraGranted(granted)
    /**
     * Both only record the permission answer; setMessage never touches message.
     */
    fun onCameraPermission(granted: Boolean) = setCameraGranted(granted)
    fun pair(text: String) = submitText(text)
    fun saveOfficerRoles(text: String) = submitText(text)
    fun onCode(text: String) = submitText(text)
    fun load() = retryJoin()
    fun retryPeek() = retryJoin()
    /**
     * These keep message set; cancel is what clears it.
     */
    fun consumeMessage() = clearJoinState()
    fun dismissPeek() = clearJoinState()
    /**
     * Both send the join request through loadPeek.
     */
    fun closeFamily() = loadPeek()
    fun confirmJoin() = loadPeek()
    fun cancel() = reset()
}
