/*
 * Draws one tappable list row. It first folds alias parameters into single values. It then reads
 * the list style and the grouped flag from the composition, and builds an item style from the
 * variant, the row's position in a group and whether it is pressed. That style drives the row's
 * modifier, gap and title text. The row lays out, left to right, an optional leading slot or icon
 * tile, a title and subtitle column, a value, a trailing slot and a chevron. A separator follows
 * the row unless either divider flag is false.
 */
package app.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens
import androidx.compose.ui.graphics.Color

/**
 * Provides a list style for rows below it. When none is provided, each row falls back to
 * componentStyle("list").
 */
val LocalListConfig = staticCompositionLocalOf<StyleConfig?> { null }
/**
 * Marks rows as inside a grouped list. It defaults to false, so first and last flags are ignored
 * unless a provider sets it.
 */
val LocalGroupedFlag = staticCompositionLocalOf { false }

@Composable
fun AppListRow(
    label: String = "",
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    iconTint: Color = AppTheme.colors.iconBackground,
    textColor: Color = AppTheme.colors.iconForeground,
    value: String? = null,
    valueColor: Color = AppTheme.colors.tertiaryText,
    subtitle: String? = null,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    showChevron: Boolean = true,
    onClick: (() -> Unit)? = null,
    variant: String = "item",
    // Other names callers give the parameters above.
    title: String? = null,
    leadingIcon: ImageVector? = null,
    iconName: ImageVector? = null,
    first: Boolean? = null,
    last: Boolean? = null,
    titleColor: Color? = null,
    testTag: String? = null,
    tag: String? = null,
    // A grouped list already draws the separators between its rows.
    defaultDivider: Boolean = true,
    showDivider: Boolean = true,
    enabled: Boolean = true,
    trailingLabel: String? = null,
    leadingSlot: (@Composable () -> Unit)? = null,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null
) {
    // An alias wins over its primary parameter when non-null, so title = "A" with label = "B"
    // shows "A". The same holds for leadingIcon over iconName, testTag over tag, and leading over
    // leadingSlot.
    val label = title ?: label
    val icon = icon ?: leadingIcon ?: iconName
    val isFirst = first ?: isFirst
    val isLast = last ?: isLast
    val modifier = modifier.optionalTestTag(testTag ?: tag)
    val value = value ?: trailingLabel
    val leading = leading ?: leadingSlot
    // A disabled row loses its click handler. Because of that, it gets no press handling and no
    // chevron below.
    val onClick = onClick.takeIf { enabled }
    val colors = AppTheme.colors
    val listStyle = LocalListConfig.current ?: componentStyle("list")
    val groupedFlag = LocalGroupedFlag.current
    // The row's position is only reported inside a grouped list
    val resolvedIsFirst = groupedFlag && isFirst
    val resolvedIsLast = groupedFlag && isLast
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed state is read here so the row recomposes on press and release, which swaps the
    // item style's state set.
    val isPressed = interactionSource.collectIsPressedAsState().value
    val itemStyle = componentStyle(
        "item",
        variant = variant,
        position = when {
            // A lone row in a grouped list has both flags true, so it takes the "only" style
            // rather than "first". An ungrouped row always gets "".
            resolvedIsFirst && resolvedIsLast -> "only"
            resolvedIsFirst -> "first"
            resolvedIsLast -> "last"
            else -> ""
        },
        state = if (isPressed) setOf("pressed") else emptySet()
    )
    val defaultLabelColor = itemStyle.color("text.color")
    val defaultChevronColor = colors.tertiaryText
    val textType = AppTheme.getType().caption()
    // The shared interaction source links the click modifier to the pressed state read above.
    // Without a handler, no modifier is added.
    val clickModifier = onClick?.let { Modifier.pressable(interactionSource = interactionSource, onClick = it) } ?: Modifier

    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(clickModifier)
            .applyStyleModifier(itemStyle),
        horizontalArrangement = Arrangement.spacedBy(itemStyle.key("layout.content_gap").dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A leading slot replaces the icon tile, so the icon and its colors are ignored when both
        // are given.
        if (leading != null) {
            leading()
        } else if (icon != null) {
            IconTile(
                icon = icon,
                backgroundColor = iconTint,
                iconTint = textColor,
                tileSize = Dimens.spacing32Fourth
            )
        }

        // Weight 1 lets the text column take the leftover width, which pushes the value, trailing
        // content and chevron to the end.
        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An explicit title color overrides the style's "text.color".
            ConfiguredText(
                text = label,
                color = titleColor ?: defaultLabelColor,
                style = itemStyle.resolveTextStyle(AppTheme.getType().body()),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                componentStyle = itemStyle
            )
            // The spacer is added only with a subtitle, so a title-only row has no extra gap.
            if (subtitle != null) {
                Spacer(modifier = Modifier.size(Dimens.spacing4))
                ConfiguredText(
                    text = subtitle,
                    color = colors.secondaryText,
                    style = textType,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    componentStyle = itemStyle
                )
            }
        }

        if (value != null) {
            // The value is capped in width and limited to one ellipsized line, so long values
            // cannot squeeze the title column.
            ConfiguredText(
                text = value,
                modifier = Modifier.widthIn(max = Dimens.maxWidth200),
                color = valueColor,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = textType,
                componentStyle = itemStyle
            )
        }

        if (trailing != null) {
            trailing()
        }

        // A chevron appears only on a clickable row.
        if (showChevron && onClick != null) {
            ConfiguredIcon(
                icon = AppIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = defaultChevronColor
            )
        }
    }

    // The separator is emitted as a sibling after the Row, not inside it, and receives the
    // unresolved isLast flag.
    if (showDivider && defaultDivider) StyledSeparator(listStyle, isLast)
}
