/*
 * Submits an appeal for the given id using the text held in detailState. On success it clears that
 * text, shows a confirmation and calls onSuccess; on failure it shows the mapped error.
 */
package app.ui.task

import androidx.compose.runtime.MutableState
import app.api.ErrorMapper
import app.auth.TaskApi
import app.bootstrap.Result
import app.ui.components.AppMessageState

internal suspend fun AppealSubmitAction(
    api: TaskApi,
    id: String,
    message: AppMessageState,
    onSuccess: () -> Unit,
    detailState: MutableState<String>,
    dialogState: MutableState<Boolean>
) {
    try {
        val text = getDetailText(detailState)
        when (val result = api.appealExecution(id, text)) {
            is Result.Success -> {
                setDetailText(detailState, "")
                message.show("申诉已提交")
                onSuccess()
            }
            is Result.Failure -> message.show(ErrorMapper.toMessage(result.error))
        }
    } finally {
        // This runs in finally, so the dialog flag becomes false after success, after failure or
        // after a thrown exception.
        setDialogFlag(dialogState, false)
    }
}
