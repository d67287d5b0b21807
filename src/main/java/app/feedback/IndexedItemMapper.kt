package app.feedback

import app.model.FeedbackMessage

/**
 * 按序号取出列表元素，连同序号交给 block。
 */
private class IndexedItemMapper(
    private val block: (Int, FeedbackMessage) -> Any,
    private val items: List<FeedbackMessage>,
) {
    /**
     * Passes the index and the item together; an out-of-range i throws IndexOutOfBoundsException.
     */
    fun invoke(i: Int): Any = block(i, items[i])
}
