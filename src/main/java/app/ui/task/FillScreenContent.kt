/*
 * Shows the task list's error message with a retry action, stretched to fill the whole available
 * area rather than placed inline as a list item.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.errorState

class FillScreenContent(
    private val state: TaskListState,
    private val onRetry: () -> Unit,
) {
    @Composable
    fun content(scrollColumn: ColumnScope) {
        errorState(
            message = state.error,
            onRetry = onRetry,
            modifier = Modifier.fillMaxSize()
        )
    }
}
