/*
 * Holds an icon, texts and a click callback for one tappable entry.
 */
package app.ui.task

import androidx.compose.ui.graphics.vector.ImageVector

data class SystemEntry(
    val icon: ImageVector,
    val title: String,
    val description: String,
    val action: String,
    val onClick: () -> Unit,
)
