/*
 * Renders an offline banner as a lazy list item, showing the wallet error message, or empty text,
 * with a retry callback.
 */
package app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.OfflineBanner

internal class DiscoverItemLambda(
    private val onRetry: () -> Unit,
    private val state: DiscoverState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OfflineBanner(onRetry = onRetry, message = state.walletError.orEmpty())
    }
}
