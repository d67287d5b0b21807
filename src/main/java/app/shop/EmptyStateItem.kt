package app.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState

class EmptyStateItem(private val state: ShopState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The title stays the same either way; only the body hint switches on
        // state.keyword.isBlank().
        EmptyState(
            title = "暂时没有可兑换的商品",
            description = if (state.keyword.isBlank()) "有新好物后会在这里展示" else "换个关键词试试"
        )
    }
}
