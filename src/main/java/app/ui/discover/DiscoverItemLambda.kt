package app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.offlineBanner

internal class DiscoverItemLambda(
    private val onRetry: () -> Unit,
    private val state: DiscoverState,
) : @Composable LazyItemScope.() -> Unit {
    /**
     * Ignores the item scope and always draws the offline banner for the current walletError.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        offlineBanner(onRetry = onRetry, walletErrorName = state.walletError)
    }
}
