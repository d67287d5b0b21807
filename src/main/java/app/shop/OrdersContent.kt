/*
 * Fills the column with a full-size error view that shows state.error and calls onRetry when retry
 * is chosen.
 */
package app.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.errorState

class OrdersContent(private val state: ShopOrdersState,
    private val onRetry: () -> Unit) {
    @Composable
    fun ColumnScope.Content() {
        errorState(
            message = (state.error),
            onRetry = (onRetry),
            modifier = Modifier.fillMaxSize(),
        )
    }
}
