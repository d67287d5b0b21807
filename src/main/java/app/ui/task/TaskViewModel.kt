/*
 * Holds the detail state of one task and drives loading, issue selection and answer submission
 * through `container.walletService`. Every load bumps a request counter, so only the newest
 * response may change `uiState`. A successful submission shows the enrolled sheet and reloads the
 * task. A blocked state from `prefsCache` or error code 20011 shows the bind wall, and
 * `retryIfNeeded` clears it and reloads once the block is gone.
 */
package app.ui.task

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import kotlinx.coroutines.launch
import org.json.JSONArray

class TaskViewModel(
    private val container: SdkHost,
    private val taskId: String,
) : ViewModel() {
    /**
     * Compose observes this state, and only this class replaces it, always through `copy`.
     */
    var uiState by mutableStateOf(TaskDetailState())
        private set
    private var requestCounter = 0
    /**
     * Stays null until `selectIssue` is called, and each later fetch passes it along.
     */
    private var selectedIssueId: String? = null

    init {
        loadTask()
    }

    fun consumeMessage() {
        uiState = uiState.copy(message = null)
    }

    fun dismissBanner() {
        uiState = uiState.copy(bindWall = false)
    }

    fun dismissEnrolledSheet() {
        uiState = uiState.copy(enrolledSheet = false)
    }

    fun submitAnswers(answers: JSONArray) {
        // Ignores a double tap, a submit during a load, and a task that is absent or cannot be
        // applied to.
        if (uiState.submitting || uiState.loading || uiState.task?.canApply != true) return
        // A blocked user gets the bind wall without any network call.
        if (container.prefsCache.isBlocked()) {
            uiState = uiState.copy(bindWall = true)
            return
        }
        uiState = uiState.copy(submitting = true, message = null)
        viewModelScope.launch {
            when (
                val result = container.walletService.enrollTask(
                    taskId,
                    uiState.task?.versionId.orEmpty(),
                    answers,
                )
            ) {
                is Result.Success -> {
                    uiState = uiState.copy(
                        submitting = false,
                        enrolledSheet = true,
                    )
                    // Reloads so the task reflects the new enrollment.
                    loadTask()
                }

                is Result.Failure -> {
                    // This one code shows the bind wall instead of an error message.
                    val isBindWall = result.error.code == 20011
                    uiState = uiState.copy(
                        submitting = false,
                        bindWall = isBindWall,
                        message = if (isBindWall) null else ErrorMapper.messageFor(result.error),
                    )
                }
            }
        }
    }

    fun retryIfNeeded() {
        // Runs only while the wall is up and the block has been lifted.
        if (!uiState.bindWall || container.prefsCache.isBlocked()) return
        uiState = uiState.copy(bindWall = false)
        loadTask()
    }

    fun selectIssue(issueId: String) {
        if (uiState.submitting) return
        selectedIssueId = issueId
        // Clears the old task so the previous issue is not shown while the new one loads.
        uiState = uiState.copy(task = null)
        loadTask()
    }

    fun loadTask() {
        // The prefix increment captures the new value; after calls 1 and 2, a late response for 1
        // no longer matches and is dropped.
        val requestVersion = ++requestCounter
        uiState = uiState.copy(loading = true, error = null)
        viewModelScope.launch {
            when (
                val result = container.walletService.fetchTask(taskId, selectedIssueId)
            ) {
                is Result.Success -> {
                    // A stale response leaves `loading` as is, since the newer request will reset
                    // it.
                    if (requestVersion != requestCounter) return@launch
                    uiState = uiState.copy(
                        loading = false,
                        task = result.value,
                        refreshToken = uiState.refreshToken + 1,
                    )
                }
                is Result.Failure -> {
                    if (requestVersion != requestCounter) return@launch
                    uiState = uiState.copy(
                        loading = false,
                        error = ErrorMapper.messageFor(result.error),
                    )
                }
            }
        }
    }

    companion object
}
