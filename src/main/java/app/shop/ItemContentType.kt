package app.shop

/**
 * index must lie within items, since the element is read before returning.
 */
class ItemContentType(private val items: List<Any>) : (Int) -> Any? {
    // Every row shares the same (null) content type.
    override operator fun invoke(index: Int): Any? = when (items[index]) {
        else -> null
    }
}
