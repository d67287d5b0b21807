/*
 * Renders the family action sheet's button row and fills it with the share and close buttons that
 * renderShareActions builds.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ui.components.AppButtonRow

@Composable
internal fun ColumnScope.renderActionSheet(onClose: () -> Unit, shareState: MutableState<Boolean>) {
    AppButtonRow {
        renderShareActions(
            onClose = onClose,
            shareState = shareState,
        )
    }
}
