/*
 * Renders the channel detail row in a lazy list by passing the channel state's error message and
 * the retry callback to errorState.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.ui.components.errorState

/**
 * 渠道明细区域
 */


class ChannelDetailItem(
    private val channelState: ChannelState,
    private val onRetry: () -> Unit
) {

    @Composable
    fun LazyItemScope.renderDetails() {
        errorState(
            message = channelState.error,
            onRetry = onRetry,
        )
    }
}
