package app.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import kotlinx.coroutines.launch

class MessagesViewModel(
    private val container: SdkHost,
    private val messageId: String,
) : ViewModel() {

    var state by mutableStateOf(MessageDetailState())
        private set

    init {
        // Mark as read immediately when opening the message
        loadMessages()
    }

    /**
     * Marks the message as read and loads its detail.
     */
    fun loadMessages() {
        // Set synchronously so loading shows before the request starts.
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            // This one call both marks the message read and returns its detail.
            val res = container.pushService.markAsRead(messageId)
            // Copies the state as it is after the suspend call, keeping changes made meanwhile.
            state = when (res) {
                is Result.Success -> state.copy(
                    loading = false,
                    detail = res.value,
                    error = null,
                )
                is Result.Failure -> state.copy(loading = false, error = ErrorMapper.map(res.error))
            }
        }
    }


    /** The name the detail screen retries by. */
    fun load() = loadMessages()
}
