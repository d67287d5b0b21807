/*
 * Draws one enrollment card whose click lambda reports the item's id and is rebuilt only when the
 * callback or the item changes.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.model.EnrollmentDetail

@Composable
internal fun LazyItemScope.RenderEnrollmentRecord(item: EnrollmentDetail, onSelect: (String) -> Unit) {
    val onClick = remember(onSelect, item) { { onSelect(item.id) } }
    EnrollmentRecordCard(item, onClick)
}
