/*
 * Lays out one row of a product grid from rows that are already split into groups. Each product
 * and each empty slot gets an equal share of the width. Each card's click action is remembered by
 * callback and product, so it is rebuilt only when one of them changes.
 */
package app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.model.ShopProduct
import app.theme.AppDimens
import app.ui.components.directoryProduct

class ProductRow(
    private val rows: List<List<ShopProduct>>,
    private val dims: AppDimens,
    private val columns: Int,
    private val onClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in rows. A row with more than columns products gets no
        // spacers, because repeat does nothing when its count is negative.
        val row = rows[index]
        // 空槽位只补齐宫格，不接收点击。
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(dims.columnGap),
            verticalAlignment = Alignment.Top,
        ) {
            // singleColumn is true only when the grid has exactly one column.
            row.forEach { product ->
                directoryProduct(
                    product = product,
                    singleColumn = columns == 1,
                    onClick = remember(onClick, product) { ProductClickAction(onClick, product) },
                    modifier = Modifier.weight(1f),
                )
            }
            // One weighted spacer per empty slot fills a short row, e.g. columns = 3 with one product
            // gives the card a third of the width.
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
