/*
 * Binds one task item to a callback, so onSelect reports that item's id.
 */
package app.ui.task

import app.model.TaskItem

class SelectCallback(
    private val callback: (String) -> Unit,
    private val taskItem: TaskItem,
) {
    fun onSelect() {
        callback(taskItem.id)
    }
}
