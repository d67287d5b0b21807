/*
 * Runs a single feedback ticket's detail screen, loading it on creation, refreshing it, sending
 * replies and uploading images through the host's feedback repository. Every result replaces one
 * Compose state object by copy, so observers recompose. The loading, refreshing and sending flags
 * stop refresh and send from overlapping. Failures become display text through ErrorMapper.
 */
package app.feedback

import app.api.ApiException
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import kotlinx.coroutines.launch

internal class FeedbackDetailViewModel(
    private val container: SdkHost,
    private val ticketId: String
) : ViewModel() {
    private val state = mutableStateOf(FeedbackDetailState())

    var uiState: FeedbackDetailState
        get() = state.value
        private set(value) { state.value = value }

    init { loadInitial() }

    fun loadInitial() {
        // The full loading state appears only while no detail exists yet, so a retry after a
        // successful load keeps the current detail visible.
        uiState = uiState.copy(loading = uiState.detail == null, error = null)
        viewModelScope.launch { fetchTicket() }
    }

    fun refresh() {
        // Does nothing while a load, refresh or send is running, which keeps a second fetch from
        // starting alongside one already in flight.
        if (!uiState.loading && !uiState.refreshing && !uiState.sending) {
            uiState = uiState.copy(refreshing = true)
            viewModelScope.launch { fetchTicket() }
        }
    }

    fun sendFeedback(body: String, images: List<String>) {
        if (uiState.sending || uiState.refreshing) return
        uiState = uiState.copy(sending = true, sendError = null)
        viewModelScope.launch {
            // On success the returned detail replaces the current one and sentTick goes up by one,
            // for example from 2 to 3, so observers see a change for each send.
            when (val acked = container.adService.sendMessage(ticketId, body, images)) {
                is Result.Success -> uiState = uiState.copy(detail = acked.value, sending = false, sentTick = uiState.sentTick + 1)
                is Result.Failure -> uiState = uiState.copy(sending = false, sendError = ErrorMapper.toMessage(acked.error))
            }
        }
    }

    fun clearError() { uiState = uiState.copy(sendError = null) }

    /**
     * Returns the service's value for the upload, or null when decoding or uploading fails.
     * Decoding runs on the IO dispatcher.
     */
    suspend fun uploadImage(context: Context, uri: Uri): String? {
        val jpeg = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            BitmapLoader.loadScaledJpeg(context, uri)
        } ?: return null
        return when (val result = container.adService.uploadImage(jpeg)) {
            is Result.Success -> result.value
            is Result.Failure -> null
        }
    }

    /**
     * Both outcomes clear loading and refreshing. On failure the previous detail stays, and
     * errorCode is set only for an ApiException; otherwise it is null.
     */
    private suspend fun fetchTicket() {
        when (val result = container.adService.getFeedback(ticketId)) {
            is Result.Success -> uiState = uiState.copy(loading = false, refreshing = false, detail = result.value, error = null, errorCode = null)
            is Result.Failure -> uiState = uiState.copy(
                loading = false,
                refreshing = false,
                error = ErrorMapper.toMessage(result.error),
                errorCode = result.error.code
            )
        }
    }
}

// The feedback service and error code under the names this view model uses.
private val SdkHost.adService get() = feedbackRepository
private val Throwable.code: Int? get() = (this as? ApiException)?.code

