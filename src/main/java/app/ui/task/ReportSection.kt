/*
 * Composable wrapper that renders taskHeroEntry for the task supplied at construction.
 */
package app.ui.task

import androidx.compose.runtime.Composable
import app.model.JsonWrapper
import app.model.TaskItem

class ReportSection(
    private val task: TaskItem
) {
    @Composable
    fun ReportSectionContent(wrapper: JsonWrapper) {
        taskHeroEntry(task)
    }
}
