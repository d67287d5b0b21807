package app.shop

class ItemContentTypeLookup(private val items: List<Any?>) : (Int) -> Any? {
    // Reads the item (bounds-checked) but assigns no content type
    override fun invoke(idx: Int): Any? {
        items[idx]
        // Returning null for every index gives all items one shared content type.
        return null
    }
}
