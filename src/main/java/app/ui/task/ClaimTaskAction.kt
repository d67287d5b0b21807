/*
 * Claims the issue with the given id. On success it shows a message and passes the returned value
 * to onClaimed, and afterwards it always clears refreshState.
 */
package app.ui.task

import androidx.compose.runtime.MutableState
import app.api.ErrorMapper
import app.auth.TaskApi
import app.bootstrap.Result
import app.ui.components.AppMessageState

internal suspend fun ClaimTaskAction(
    api: TaskApi,
    id: String?,
    message: AppMessageState,
    onClaimed: (String) -> Unit,
    onAlreadyClaimed: () -> Unit,
    refreshState: MutableState<Boolean>
) {
    try {
        // The id must be non-null here: a null id throws before any request is made, though the
        // finally block still clears refreshState.
        when (val result = api.claimIssue(id!!)) {
            is Result.Success -> {
                message.show("已领取，开始完成任务")
                onClaimed(result.value)
            }
            is Result.Failure -> {
                // Error code 20011 goes to onAlreadyClaimed instead of being shown as a message.
                if (result.error.code == 20011) {
                    onAlreadyClaimed()
                } else {
                    message.show(ErrorMapper.toMessage(result.error))
                }
            }
        }
    } finally {
        writeBooleanValue(refreshState, false)
    }
}
