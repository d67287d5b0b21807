/*
 * Maps an index to mapper applied to the item there.
 */
package app.ui.channel

class ItemMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
