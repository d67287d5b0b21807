package app.shop

import app.model.Address

/**
 * Returning null for every index gives all address rows one shared content type.
 */
private class AddressListContentType(
    val items: List<Address>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Only checks the index; every item shares the null content type.
        items[index]
        return null
    }
}
