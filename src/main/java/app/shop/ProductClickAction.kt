/*
 * Ties a product's id to a click callback as a no-argument action.
 */
package app.shop

import app.model.ShopProduct

class ProductClickAction(
    private val onClick: (String) -> Unit,
    private val product: ShopProduct,
) : () -> Unit {
    override operator fun invoke() = onClick(product.id)
}
