package app.ui.wallet

import app.model.NoteData

data class WalletTxState(
    val filterKeys: Set<String> = emptySet(), val loading: Boolean = true, val refreshing: Boolean = false,
    val items: List<app.model.WalletTransaction> = emptyList(), val total: Int = 0, val filterIndex: Int = 0, val page: Int = 1,
    val hasMore: Boolean = false, val loadingMore: Boolean = false,
    val error: String? = null, val pageError: String? = null,
    // Set by the wallet page while its summary refreshes, so the ledger shows the indicator too.
    val isRefreshing: Boolean = false,
) {
    /**
     * Placeholder while loading or when an error left no items; otherwise the count, e.g. total 12
     * gives 共 12 条.
     */
    val countLabel get() = if (loading || (error != null && items.isEmpty())) "每一笔奖励与使用都有迹可循" else "共 $total 条"
}
