/*
 * Shows a lazy list item for the error state, with onRetry wired to its retry action.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.errorState

class ChannelTitle(
    private val state: ChannelState,
    private val onRetry: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderTitle() {
        // A null state.error falls back to a fixed message.
        errorState(
            message = state.error ?: "渠道管理暂不可用",
            onRetry = onRetry,
        )
    }

}
