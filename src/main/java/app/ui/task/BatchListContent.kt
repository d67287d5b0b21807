/*
 * Lists receipts one after another in a column, separating neighbours with a divider that has
 * equal spacing above and below it.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.model.EnrollmentReceipt
import app.theme.Dimens
import app.ui.components.AppDivider

@Composable
internal fun ColumnScope.RenderBatches(receipts: List<EnrollmentReceipt>) {
    receipts.forEachIndexed { index, receipt ->
        ReceiptRow(receipt)
        // The last row gets no divider, so n receipts get n−1 dividers, and an empty list draws
        // nothing.
        if (index != receipts.lastIndex) {
            Spacer(Modifier.height(Dimens.spacing8))
            AppDivider()
            Spacer(Modifier.height(Dimens.spacing8))
        }
    }
}
