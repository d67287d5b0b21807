/*
 * Shows the task list's error with a retry action as an ordinary lazy-list item, sized by its own
 * content.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.errorState

class ListStateItem(
    private val state: TaskListState,
    private val onRetry: () -> Unit,
) {
    @Composable
    fun content(item: LazyItemScope) {
        errorState(
            message = state.error,
            onRetry = onRetry
        )
    }
}
