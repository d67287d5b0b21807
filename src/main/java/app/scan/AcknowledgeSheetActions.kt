/*
 * Renders one block button that does nothing but call the caller's acknowledge callback when
 * tapped.
 */
package app.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.RenderBlockButton

@Composable
internal fun ColumnScope.AcknowledgeSheetActions(
    onAcknowledge: () -> Unit,
) {
    RenderBlockButton(
        text = "知道了",
        onClick = onAcknowledge,
    )
}
