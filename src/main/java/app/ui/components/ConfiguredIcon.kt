/*
 * Draws a Material icon whose size and tint can be set by a component style. ConfiguredIcon tags
 * the modifier and picks the vector. It then asks iconValues for the final modifier and tint
 * before calling Icon. iconValues reads the shared "icon" style and the inline
 * LocalComponentStyle, and the inline one wins for a field only when it has that field.
 */
package app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.theme.AppTheme

@Composable
fun ConfiguredIcon(
    imageVector: ImageVector? = null,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    excludedTints: Set<Color> = emptySet(),
    // Other names callers give imageVector.
    icon: ImageVector? = null,
    name: ImageVector? = null,
    asset: ImageVector? = null,
    // The press/focus/disabled states of the control around the icon; the caller draws them (alpha).
    stateSet: Set<String> = emptySet(),
    testId: String? = null,
    block: ImageVector? = null,
) {
    // The test tag is added before iconValues runs, so it ends up inside the style modifier.
    val modifier = modifier.optionalTestTag(testId)
    // The first non-null vector wins, in this order; with all five null the icon is AppIcons.Info.
    val imageVector = imageVector ?: icon ?: name ?: asset ?: block ?: AppIcons.Info
    val (iconModifier, iconTint) = iconValues(modifier, tint, excludedTints)
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = iconModifier,
        tint = iconTint,
    )
}

@Composable
fun iconValues(
    modifier: Modifier,
    tint: Color,
    excludedTints: Set<Color>,
): Pair<Modifier, Color> {
    val style = componentStyle("icon")
    val inlineStyle = LocalComponentStyle.current
    // Size and color are resolved separately, so an inline style can override one and inherit the
    // other from the shared style.
    val sizeStyle = inlineStyle?.takeIf { it.hasTextField("icon_size") } ?: style
    val tintStyle = inlineStyle?.takeIf { it.hasTextField("icon_color") } ?: style
    val colors = AppTheme.colors
    // A tint that is one of these theme colors is kept even when the style sets an icon color.
    val excludedSet = setOf(
        colors.primary,
        colors.secondary,
        colors.error,
        colors.success,
        colors.warning,
    ) + excludedTints
    val iconModifier = Modifier
        .applyStyleModifier(style)
        .then(
            if (sizeStyle.hasTextField("icon_size")) {
                // The style size comes before the caller's modifier, so it constrains any size the
                // caller sets.
                Modifier.size(sizeStyle.getFloat("text.icon_size").dp).then(modifier)
            } else {
                modifier
            },
        )
    // Example: a tint equal to colors.error is kept, while the default LocalContentColor is
    // replaced by the style color.
    val configuredTint = if (tintStyle.hasTextField("icon_color") && tint !in excludedSet) {
        tintStyle.getColor("text.icon_color")
    } else {
        tint
    }
    return iconModifier to configuredTint
}
