/*
 * Maps an index to block's result for the item at that index.
 */
package app.feedback

import app.model.AttachmentItem

/**
 * 按序号取出列表元素，连同序号交给 block。
 */
private class IndexedItemMapper(
    private val block: (Int, AttachmentItem) -> Any,
    private val items: List<AttachmentItem>,
) {
    fun invoke(i: Int): Any = block(i, items[i])
}
