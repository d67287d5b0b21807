/*
 * Shows the shop list's empty-state message; its second line changes depending on whether the
 * search keyword is blank.
 */
package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.emptyState

class EmptyStateItem(private val state: ShopState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        emptyState(
            title = "暂时没有可兑换的商品",
            body = if (state.keyword.isBlank()) "有新好物后会在这里展示" else "换个关键词试试"
        )
    }
}
