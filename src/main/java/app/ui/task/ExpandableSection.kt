/*
 * Binds a caller-owned MutableState flag to taskDeliveryEntry, passing it the current visibility
 * and a toggle.
 */
package app.ui.task

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.JsonWrapper
import app.model.TaskItem

class ExpandableSection(
    private val task: TaskItem,
    private val visibleState: MutableState<Boolean>
) {
    @Composable
    fun ExpandableSectionContent(wrapper: JsonWrapper) {
        val visible = visibleState.value
        // Flipping the caller-owned state triggers recomposition, which reads the new value.
        val toggle = { visibleState.value = !visibleState.value }
        taskDeliveryEntry(task, visible, toggle)
    }
}
