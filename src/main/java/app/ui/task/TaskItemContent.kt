/*
 * Shows the task statistics block as a lazy-list item, passing the list state and the sign-in and
 * invite callbacks to TaskScreens.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TaskItemContent(
    private val state: TaskListState,
    private val onSignIn: () -> Unit,
    private val onInvite: () -> Unit,
) {
    @Composable
    fun content(item: LazyItemScope) {
        TaskScreens.showTaskStatistics(
            state = state,
            onSignIn = onSignIn,
            onInvite = onInvite
        )
    }
}
