/*
 * Turns an (index, address) callback into a lookup by position in items.
 */
package app.shop

import app.model.Address

private class AddressListItemFactory(
    val itemContent: (Int, Address) -> Any,
    val items: List<Address>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = itemContent(index, items[index])
}
