/*
 * Turns a transform that takes an index and an item into a function of the index alone, over a
 * fixed list.
 */
package app.shop

class IndexedItemMapper<T, R>(private val transform: (Int, T) -> R, private val items: List<T>) :
    (Int) -> R {
    override fun invoke(idx: Int): R = transform(idx, items[idx])
}
