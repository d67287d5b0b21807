/*
 * Renders the reply area below a feedback ticket. A closed ticket gets a notice and a button that
 * calls onNewFeedback, and an open one gets the composer. The composer reads text, attachment
 * paths and the upload flag from the caller's MutableState holders, and the sending flag from
 * detailState. Edits are written back into those same holders. Sending hands the trimmed text and
 * the current attachment list to onSubmit.
 */
package app.feedback

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.model.FeedbackTicketDetail
import app.theme.Dimens
import app.ui.components.RenderBlockButton
import app.ui.components.Tone
import app.ui.components.noticeBar

/**
 * 工单已关闭时显示提示和“提交新反馈”按钮，否则显示追加回复的输入区。
 */
internal class FeedbackFormContent(
    private val ticket: FeedbackTicketDetail,
    private val detailState: FeedbackDetailState,
    private val textState: MutableState<String>,
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val attachmentsState: MutableState<List<String>>,
    private val onSubmit: (String, List<String>) -> Unit,
    private val onNewFeedback: () -> Unit,
    private val uploadingState: MutableState<Boolean>,
) {
    @Composable
    fun renderContent(scope: LazyItemScope) {
        // Only isClosed picks the branch, so a closed ticket shows no composer at all.
        if (ticket.isClosed) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                noticeBar("工单已关闭，无法继续追加。有新问题请提交新的反馈。", tone = Tone.Muted)
                Spacer(Modifier.height(Dimens.spacing12))
                RenderBlockButton(
                    text = "提交新反馈",
                    onClick = onNewFeedback,
                    modifier = Modifier.fillMaxWidth(),
                    tag = "feedback-detail-screen.feedback-detail-screen.button",
                )
            }
        } else {
            // These values are read through the get…Entry helpers in this composition, while the
            // callbacks below read the state holders directly when they are called.
            val text = getStringStateEntry(textState)
            val attachments = getImageListEntry(attachmentsState)
            val uploading = getBooleanEntry(uploadingState)
            val sending = detailState.sending
            // Each callback is remembered per state holder, so the composer gets the same lambda
            // across recompositions unless that holder changes.
            val onTextChange = remember(textState) {
                { value: String -> textState.value = value }
            }
            val onPickImage = remember(launcher) {
                {
                    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            }
            val onRemoveImage = remember(attachmentsState) {
                { path: String ->
                    val current = attachmentsState.value
                    // List minus drops only the first equal path, for example [a, b, a] minus a
                    // gives [b, a].
                    attachmentsState.value = current - path
                }
            }
            val onSend = remember(textState, onSubmit, attachmentsState) {
                {
                    // A whitespace-only draft never reaches onSubmit. For example, "  hi " is sent
                    // as "hi". Neither the text nor the attachments are cleared here.
                    val draft = textState.value.trim()
                    if (draft.isNotEmpty()) {
                        onSubmit(draft, attachmentsState.value)
                    }
                }
            }
            FeedbackComposerEntry(
                text = text,
                attachments = attachments,
                uploading = uploading,
                sending = sending,
                onTextChange = onTextChange,
                onPickImage = onPickImage,
                onRemoveImage = onRemoveImage,
                onSend = onSend,
            )
        }
    }
}
