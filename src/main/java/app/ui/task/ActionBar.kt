/*
 * Composable wrapper that renders TaskTypeDetails for the task given at construction.
 */
package app.ui.task

import androidx.compose.runtime.Composable
import app.model.JsonWrapper
import app.model.TaskItem

class ActionBar(
    private val task: TaskItem
) {
    @Composable
    fun ActionBarContent(wrapper: JsonWrapper) {
        TaskTypeDetails(task)
    }
}
