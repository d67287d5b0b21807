/*
 * Renders filter tabs for the task list, with an all tab followed by one tab per task type, and
 * maps tab taps back to type keys.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.filterRow

class FilterTabsItem(
    private val state: TaskListState,
    private val onSelect: (String?) -> Unit,
) {
    @Composable
    fun content(item: LazyItemScope) {
        val filterLabels = listOf("全部") + state.taskTypes.map { it.label }
        // If selectedType matches no task type, for example when it is null, indexOfFirst returns
        // -1 and the all tab at 0 is selected. Tapping the all tab passes null to onSelect.
        filterRow(
            labels = filterLabels,
            selectedIndex = state.taskTypes.indexOfFirst { it.key == state.selectedType } + 1,
            onSelect = { index ->
                // Index 0 is "all", so task types are shifted by one
                onSelect(state.taskTypes.getOrNull(index - 1)?.key)
            }
        )
    }
}
