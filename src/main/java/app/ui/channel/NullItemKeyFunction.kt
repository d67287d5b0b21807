package app.ui.channel

/**
 * Still throws for an index outside items, even though the result is null.
 */
class NullItemKeyFunction(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Reads the item at the index, but always yields null.
    override fun invoke(index: Int): Any? = null.apply { items[index] }
}
