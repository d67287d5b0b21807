/*
 * Fills a column with the error view built from state.error. The stored callback is the retry
 * action.
 */
package app.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.ErrorState

private class AddressesColumnContent(
    val state: ShopAddressesRoot,
    val callback: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        ErrorState(
            error = state.error,
            onRetry = callback,
            modifier = Modifier
                .fillMaxSize(),
        )
    }
}
