/*
 * Submits the evidence for every requirement of a task in one call, then reports the outcome
 * through messageState. Each requirement becomes one TaskEvidenceValue, whose content depends on
 * its kind. This class only ever clears submitting; setting it to true happens elsewhere.
 */
package app.ui.task

import app.model.TaskEvidenceImage
import androidx.compose.runtime.MutableState

import app.api.ErrorMapper
import app.auth.TaskApi
import app.bootstrap.Result
import app.model.TaskEvidenceValue
import app.model.TaskProgress
import app.ui.components.AppMessageState

class SubmitEvidenceCoroutine(
    private val progress: TaskProgress,
    private val api: TaskApi,
    private val taskId: String,
    private val messageState: AppMessageState,
    private val onSuccess: () -> Unit,
    private val textValues: MutableState<Map<String, String>>,
    private val uploads: MutableState<Map<String, List<TaskEvidenceImage>>>,
    private val submitting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // Example: a TEXT requirement with draft " done " gives text "done" and no images. An
            // IMAGE requirement with no uploads gives an empty image list. Any other kind gets
            // null text and no images.
            val values = progress.requirements.map { requirement ->
                TaskEvidenceValue(
                    code = requirement.code,
                    text = if (requirement.kind == "TEXT") textValues.value[requirement.code]?.trim() else null,
                    images = if (requirement.kind == "IMAGE") uploads.value[requirement.code].orEmpty() else emptyList(),
                )
            }
            when (val result = api.submitEvidence(taskId, values)) {
                is Result.Success -> {
                    messageState.show("材料已提交，等待验收")
                    // Runs only on Success, after the confirmation message is shown.
                    onSuccess()
                }

                is Result.Failure -> messageState.show(ErrorMapper.map(result.error))
            }
        } finally {
            // Clearing in finally means the flag resets after success, failure, or an exception or
            // cancellation thrown from the call.
            submitting.value = false
        }
    }
}
