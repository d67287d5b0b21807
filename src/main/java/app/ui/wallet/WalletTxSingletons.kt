/*
 * Holds one item lambda that is created once with the object and shared by every wallet ledger
 * row.
 */
package app.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.AppIcon
import app.ui.components.PageSkeleton

/**
 * 钱包账单列表的 item 渲染体，不捕获本页状态。
 */
object WalletTxSingletons {
    /**
     * Calls PageSkeleton with AppIcon.Record and never reads its LazyItemScope receiver.
     */
    val walletTxLambda: @Composable LazyItemScope.() -> Unit = {
        PageSkeleton(AppIcon.Record)
    }
}
