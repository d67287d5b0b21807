/*
 * Adds one lazy-list entry for each enrollment detail, drawn by RenderEnrollmentRecord and keyed
 * by id, so every id must be unique.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import app.model.EnrollmentDetail

internal fun LazyListScope.showEnrollmentRecord(
    items: List<EnrollmentDetail>,
    onSelect: (String) -> Unit,
) {
    itemsIndexed(
        items = items,
        key = { _, item -> item.id },
    ) { _, item -> RenderEnrollmentRecord(item, onSelect) }
}
