/*
 * Turns an index into builder(index, item), reading the item from items.
 */
package app.ui.channel

class IndexedItemBuilder(
    private val builder: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = builder(index, items[index])
}
