package app.ui.builder

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

/**
 * One list row. The column is keyed by [identity], so its composition follows the item when the list reorders.
 */
@Composable
fun BusinessItem(identity: Any, content: @Composable () -> Unit) {
    // identity must stay the same across recompositions; a new value each time drops the row's
    // remembered state.
    key(identity) { Column { content() } }
}
