/*
 * Bundles an icon, gold flag, title, subtitle and navigation target for one item.
 */
package app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class HouseAdItem(
    val icon: ImageVector,
    val gold: Boolean,
    val title: String,
    val subtitle: String,
    val target: NavTarget,
)
