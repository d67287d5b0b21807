/*
 * Holds two reusable lazy-list item lambdas: one draws a page skeleton with the record icon, the
 * other an empty state with the headset icon.
 */
package app.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.PageSkeleton
import app.ui.components.emptyState

internal object FeedbackComposables {
    val recordItemLambda: @Composable LazyItemScope.() -> Unit = { PageSkeleton(AppIcon.Record) }
    val emptyStateLambda: @Composable LazyItemScope.() -> Unit = {
        emptyState(title = "还没有提交过反馈", message = "遇到问题可以说给客服，回复会出现在这里", icon = AppIcons.headset)
    }
}
