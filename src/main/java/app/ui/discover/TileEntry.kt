/*
 * Pairs a tile's label and icon with its click action.
 */
package app.ui.discover

import androidx.compose.ui.graphics.vector.ImageVector

data class TileEntry(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
