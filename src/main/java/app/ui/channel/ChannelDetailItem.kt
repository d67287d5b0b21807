package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.ui.components.ErrorState

/**
 * 渠道明细区域
 */


class ChannelDetailItem(
    private val channelState: ChannelState,
    private val onRetry: () -> Unit
) {

    @Composable
    fun LazyItemScope.renderDetails() {
        // The message and retry handler are passed unchanged to the shared ErrorState display.
        ErrorState(
            message = channelState.error.orEmpty(),
            onRetry = onRetry,
        )
    }
}
