/*
 * Keeps the screen state for one enrollment and fetches or abandons it through the SdkHost wallet
 * service. Construction starts a fetch. Both paths write into one Compose state value and map
 * failures through ErrorMapper.
 */
package app.ui.task

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorMapper
import app.bootstrap.Result
import app.bootstrap.SdkHost
import kotlinx.coroutines.launch

class EnrollmentViewModel(
    private val container: SdkHost,
    private val enrollmentId: String,
) : ViewModel() {
    private val _state = mutableStateOf(EnrollmentDetailState())
    val state: EnrollmentDetailState get() = _state.value

    init {
        load()
    }

    fun load() {
        // Clearing the error before launching hides an old message at once when the user retries.
        _state.value = _state.value.copy(error = null)
        viewModelScope.launch {
            _state.value = when (val result = container.walletService.getExecution(enrollmentId)) {
                is Result.Success -> _state.value.copy(loading = false, detail = result.value)
                is Result.Failure -> _state.value.copy(loading = false, error = ErrorMapper.run { result.error.toAppError() })
            }
        }
    }

    fun submit() {
        // A tap while loading, or before any detail has arrived, is ignored.
        if (_state.value.loading) return
        val detail = _state.value.detail ?: return
        // Abandoning is allowed only while the execution can still be abandoned (isOverdueNow:
        // in progress, before the deadline); other taps are dropped silently.
        if (!detail.isOverdueNow()) return
        _state.value = _state.value.copy(error = null)
        viewModelScope.launch {
            when (val result = container.walletService.abandonExecution(enrollmentId)) {
                is Result.Success -> load()
                is Result.Failure -> _state.value = _state.value.copy(loading = false, error = ErrorMapper.run { result.error.toAppError() })
            }
        }
    }
}
