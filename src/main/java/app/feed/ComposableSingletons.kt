/*
 * Keeps one shared composable lambda that draws an empty-state item inside a lazy list scope, with
 * fixed title and subtitle.
 */
package app.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.emptyState

internal object ComposableSingletons {
    val emptyMessagesItemLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        emptyState(title = "暂时没有消息", subtitle = "活动公告与奖励通知会出现在这里")
    }

}
