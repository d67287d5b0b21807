/*
 * Holds the new-feedback form state and drives category loading, screenshot uploads and ticket
 * creation through the host's feedback repository. Every change goes through setState, which
 * replaces one immutable FeedbackNewState. Editing methods do nothing while a submission is in
 * flight. When background work finishes, it copies from the current state rather than the state at
 * launch, so edits made in the meantime are kept. Screenshots upload as soon as they are added,
 * and submit sends only the paths those uploads returned.
 */
package app.feedback

import app.auth.FeedbackRepository
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 反馈新建页的 ViewModel。
 */
class FeedbackViewModel(
    private val container: SdkHost
) : ViewModel() {

    private val state = mutableStateOf(FeedbackNewState())

    val value: FeedbackNewState get() = state.value

    init {
        // Categories start loading as soon as the ViewModel is created, which matches the state's
        // default of loadingCategories = true.
        loadCategories()
    }

    fun clearError() = setState(state.value.copy(error = null))

    fun loadCategories() {
        setState(state.value.copy(loadingCategories = true, error = null))
        viewModelScope.launch {
            when (val r = container.adService.getCategories()) {
                is Result.Success -> setState(
                    state.value.copy(
                        loadingCategories = false,
                        categories = r.value,
                        // 若上次选择仍在列表里就保留，否则回落到第一个
                        selectedCode = state.value.selectedCode?.takeIf { code -> r.value.any { it.code == code } }
                            ?: r.value.firstOrNull()?.code
                    )
                )
                is Result.Failure -> setState(state.value.copy(loadingCategories = false, error = ErrorMapper.toMessage(r.error)))
            }
        }
    }

    fun selectCategory(code: String) {
        // Blocked during submission so the form cannot change while the request built from its
        // snapshot is pending.
        if (state.value.submitting) return
        setState(state.value.copy(selectedCode = code, validationError = null))
    }

    fun setContent(value: String) {
        if (state.value.submitting) return
        setState(state.value.copy(content = value, validationError = null))
    }

    /** 加入一张截图并立刻上传，成功后填入 path */
    fun addShot(context: Context, uri: Uri) {
        if (state.value.submitting) return
        // At most MAX_ATTACHMENTS (3) shots are allowed; a fourth add is dropped with no message.
        if (state.value.shots.size >= FeedbackNewState.MAX_ATTACHMENTS) return
        // The random id is how the upload result finds its shot later, since other shots may be
        // removed meanwhile.
        val id = UUID.randomUUID().toString()
        setState(state.value.copy(shots = state.value.shots + FeedbackShot(id = id, uri = uri, uploading = true)))
        uploadShot(context, id, uri)
    }

    fun removeShot(id: String) {
        if (state.value.submitting) return
        setState(
            state.value.copy(
                shots = state.value.shots.filterNot { shot -> shot.id == id },
                validationError = null
            )
        )
    }

    /** 重试一张上传失败的截图 */
    fun retryShot(context: Context, id: String) {
        if (state.value.submitting) return
        // Only a shot marked failed can be retried; an unknown id, or a shot that is uploading or
        // already uploaded, is ignored.
        val shot = state.value.shots.firstOrNull { it.id == id && it.failed } ?: return
        val uri = shot.uri ?: return
        setState(
            state.value.copy(
                shots = state.value.shots.map { if (it.id == id) it.copy(uploading = true, failed = false) else it },
                validationError = null
            )
        )
        uploadShot(context, id, uri)
    }

    private fun setState(newState: FeedbackNewState) {
        state.value = newState
    }

    private fun uploadShot(context: Context, id: String, uri: Uri) {
        viewModelScope.launch {
            // 解码 + 压缩放到 IO 线程
            val bytes = withContext(Dispatchers.IO) {
                BitmapLoader.loadScaledJpeg(context, uri)
            }
            // A null result from the loader marks the shot failed without setting a form error,
            // unlike a failed upload below.
            if (bytes == null) {
                updateShotProgress(id, failed = true)
                return@launch
            }
            // If the shot was removed while uploading, the map finds no matching id and the result
            // is discarded.
            when (val r = container.adService.uploadImage(bytes)) {
                is Result.Success -> setState(
                    state.value.copy(shots = state.value.shots.map { if (it.id == id) it.copy(uploading = false, failed = false, path = r.value) else it })
                )
                is Result.Failure -> {
                    updateShotProgress(id, failed = true)
                    setState(state.value.copy(error = ErrorMapper.toMessage(r.error)))
                }
            }
        }
    }

    private fun updateShotProgress(id: String, failed: Boolean) {
        setState(
            state.value.copy(shots = state.value.shots.map { if (it.id == id) it.copy(uploading = false, failed = failed) else it })
        )
    }

    fun submit() {
        // This also ignores calls while categories load, a submission runs or a shot uploads, so a
        // second tap cannot send twice.
        if (!state.value.isReadyToSubmit) return

        // Only the first error is stored. validationAttempt grows on every failure, so repeating
        // the same mistake still produces a new state.
        state.value.validate()?.let { err ->
            setState(
                state.value.copy(
                    validationError = err.message,
                    validationField = err.field,
                    validationAttempt = state.value.validationAttempt + 1
                )
            )
            return
        }

        val snapshot = state.value
        val code = snapshot.selectedCode ?: return
        setState(state.value.copy(submitting = true, error = null))
        viewModelScope.launch {
            // Validation guaranteed that every shot has a path, so this keeps all of them, in the
            // order they were added.
            val paths = snapshot.shots.mapNotNull { it.path }
            when (val r = container.adService.createFeedback(
                category = code,
                content = snapshot.content.trim(),
                images = paths
            )) {
                is Result.Success -> setState(state.value.copy(submitting = false, created = r.value))
                is Result.Failure -> setState(state.value.copy(submitting = false, error = ErrorMapper.toMessage(r.error)))
            }
        }
    }

    companion object {
        /**
         * The bounds apply to the trimmed text and are inclusive: 10 and 500 characters both pass,
         * while 9 or 501 fail.
         */
        const val MIN_CONTENT = 10
        const val MAX_CONTENT = 500
        const val MAX_ATTACHMENTS = 3
    }

    // The names the new-feedback route calls.
    fun onContentChange(value: String) = setContent(value)
    fun removeImage(id: String) = removeShot(id)
    fun consumeMessage() = clearError()
}

/**
 * adService is only a file-private name for the host's feedbackRepository.
 */
private val SdkHost.adService get() = feedbackRepository
private suspend fun FeedbackRepository.createFeedback(category: String, content: String, images: List<String>) =
    createFeedback(categoryCode = category, content = content, images = images)

