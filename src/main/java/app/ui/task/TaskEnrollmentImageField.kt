/*
 * Lets the user pick one image from the system photo picker, scales it to JPEG off the main
 * thread, uploads it through the task API and passes a grown id array back through onChange. The
 * id array is never changed in place: each change is a new JSONArray handed to the caller, which
 * owns the state. A local uploading flag blocks a second pick and disables both buttons until the
 * upload coroutine's finally block clears it.
 */
package app.ui.task

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.api.ErrorMapper
import app.auth.TaskApi
import app.bootstrap.Result
import app.feedback.BitmapLoader
import app.model.TaskEnrollmentField
import app.theme.AppTheme
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.LocalAppMessage
import app.ui.components.RenderBlockButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** 报名图片字段：选择图片并上传，成功后把返回的 id 追加到 ids。 */
@Composable
internal fun TaskEnrollmentImageField(
    field: TaskEnrollmentField,
    ids: JSONArray,
    api: TaskApi?,
    taskId: String,
    required: Boolean,
    mimeType: String?,
    onChange: (JSONArray) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = LocalAppMessage.current
    // This flag guards the picker callback as well as the buttons, because a picker result can
    // arrive after the button was pressed.
    var uploading by remember { mutableStateOf(false) }
    // Read when the upload ends, so edits to the other fields made meanwhile are kept.
    val currentIds by rememberUpdatedState(ids)
    val currentOnChange by rememberUpdatedState(onChange)
    val picker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri: Uri? ->
            if (uri == null || api == null || uploading || !required) return@rememberLauncherForActivityResult
            uploading = true
            scope.launch {
                try {
                    // Decoding and scaling run on Dispatchers.IO. A null result shows a message
                    // and skips the upload, and the finally block still clears uploading.
                    val image =
                        withContext(Dispatchers.IO) {
                            BitmapLoader.loadScaledJpeg(context, uri)
                        }
                    if (image == null) {
                        snackbar.show("图片读取失败")
                        return@launch
                    }
                    when (val result = api.uploadAsset(taskId, field.code, image, mimeType)) {
                        is Result.Success -> {
                            // Copies the array by going through its JSON text, so the caller's
                            // array is left untouched; with two ids held, the new array holds
                            // three.
                            val next = JSONArray(currentIds.toString())
                            next.put(result.value)
                            currentOnChange(next)
                        }
                        is Result.Failure -> snackbar.show(ErrorMapper.toMessage(result.error))
                    }
                } finally {
                    uploading = false
                }
            }
        }

    ConfiguredText(
        "${field.title} · 已上传 ${ids.length()} 张",
        color = AppTheme.colors.label,
        style = AppTheme.type.label,
    )
    // Disabled once six ids are held, so at ids.length() == 6 no further pick can start.
    RenderBlockButton(
        text = if (uploading) "上传中…" else "选择私有图片",
        onClick = {
            picker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        },
        enabled = required && !uploading && api != null && ids.length() < 6,
        loading = uploading,
        testTag = "task-enrollment-image-field.task-enrollment-image-field.button",
    )
    // Clearing hands the caller an empty array; single ids cannot be removed one by one.
    if (ids.length() > 0) {
        // Disabled during upload, because the running upload appends its id when it ends.
        RenderBlockButton(
            text = "清除所选附件",
            onClick = { onChange(JSONArray()) },
            style = ButtonStyle.Text,
            size = ButtonSize.Sm,
            enabled = required && !uploading,
            testTag = "task-enrollment-image-field.task-enrollment-image-field.button-2",
        )
    }
}
