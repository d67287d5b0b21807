/*
 * Puts the task entry card at the foot of the task list, wired to onEntry.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FooterItem(
    private val onEntry: () -> Unit,
) {
    @Composable
    fun content(item: LazyItemScope) {
        TaskScreens.showTaskEntryCard(onEntry)
    }
}
