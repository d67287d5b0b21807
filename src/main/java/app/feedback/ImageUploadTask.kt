/*
 * Uploads one picked image and appends the returned path to the list. A null path shows a retry
 * message instead.
 */
package app.feedback

import android.net.Uri
import androidx.compose.runtime.MutableState
import app.ui.components.AppMessageState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.uploadImage(
    uri: Uri,
    upload: suspend (Uri) -> String?,
    messageState: AppMessageState,
    imageList: MutableState<List<String>>,
    sending: MutableState<Boolean>,
) {
    val path = upload(uri)
    if (path == null) {
        messageState.show("这张图没传上去，换一张或稍后重试")
    } else {
        val next = imageList.value + path
        imageList.value = next
    }
    // Reset after either result, but skipped if upload throws.
    sending.value = false
}
