/*
 * Reads the item at an index, then always returns null.
 */
package app.feedback

import app.model.AttachmentItem

private class ItemProbe(
    private val items: List<AttachmentItem>,
) {
    fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
