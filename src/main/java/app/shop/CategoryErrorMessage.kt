/*
 * Shows the shop state's error text in an offline banner inside a lazy list item, passing retry
 * straight through.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.offlineBanner

/** 加载失败提示，可重试。 */
internal class CategoryErrorMessage(private val state: ShopState, private val onRetry: () -> Unit) {

    @Composable
    fun LazyItemScope.MessageContent() {
        offlineBanner(onRetry = onRetry, message = state.error)
    }
}
