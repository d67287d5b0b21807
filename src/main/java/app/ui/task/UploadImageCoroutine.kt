/*
 * Uploads one picked image for one requirement. The image is read and scaled to JPEG bytes on the
 * IO dispatcher, then sent with the task id and requirement code. The returned image is appended
 * to that code's list in the shared uploads map, which SubmitEvidenceCoroutine later reads.
 */
package app.ui.task

import app.model.TaskEvidenceImage
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

import app.api.ErrorMapper
import app.auth.TaskApi
import app.bootstrap.Result
import app.feedback.BitmapLoader
import app.ui.components.AppMessageState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadImageCoroutine(
    private val messageState: AppMessageState,
    private val api: TaskApi,
    private val taskId: String,
    private val requirementCode: String,
    private val context: Context,
    private val uri: Uri,
    private val uploads: MutableState<Map<String, List<TaskEvidenceImage>>>,
    private val submitting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val bytes = withContext(Dispatchers.IO) {
                BitmapLoader.loadScaledJpeg(context, uri)
            }
            // A null result means the image could not be read. Returning here skips the upload,
            // but finally still clears submitting.
            if (bytes == null) {
                messageState.show("图片读取失败，请重新选择")
                return
            }
            when (val result = api.uploadScreenshot(taskId, requirementCode, bytes)) {
                is Result.Success -> {
                    // Assigns a new map so the state holder sees a change. Example: {"A" to [x]}
                    // plus result y becomes {"A" to [x, y]}, and a code with no entry starts from
                    // an empty list.
                    uploads.value = uploads.value + (requirementCode to (uploads.value[requirementCode].orEmpty() + result.value))
                }

                is Result.Failure -> messageState.show(ErrorMapper.map(result.error))
            }
        } finally {
            submitting.value = false
        }
    }
}
