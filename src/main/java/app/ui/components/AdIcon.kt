/*
 * Builds three composables on Compose Foundation: an icon button, a configurable navigation header
 * and a rounded icon tile. Each takes parameter aliases, which are folded into one value at the
 * top of the function by a fixed order of precedence. AppNavBar lets the brand header JSON for its
 * slot override the title, subtitle, visibility, back behaviour and trailing menus. It provides
 * LocalIconTint to its content, so its back arrow (an AppIconButton) is drawn in the header icon
 * colour. The header draws a bottom divider only while the NavBarMetrics height in
 * LocalNavBarMetrics is above zero.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.theme.AppTheme
import app.theme.Dimens

import app.locals.LocalBrandStyle

import org.json.JSONObject

/**
 * Static local whose default is a fresh NavBarMetrics with height 0, so the header shows no
 * divider unless a provider supplies metrics whose height is set above zero.
 */
val LocalNavBarMetrics = staticCompositionLocalOf { NavBarMetrics() }

// Icon tint override for icon buttons; null falls back to the theme colour.
val LocalIconTint = staticCompositionLocalOf<Color?> { null }

/**
 * The icon comes from icon, then imageVector, then AppIcons.Info, and the label from description
 * before contentDescription, so the two pairs resolve in opposite orders.
 */
@Composable
fun AppIconButton(
    icon: ImageVector? = null,
    contentDescription: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    imageVector: ImageVector? = null,
    description: String? = null,
) {
    val icon = icon ?: imageVector ?: AppIcons.Info
    val contentDescription = description ?: contentDescription
    // One remembered interaction source is shared by the tap handler and the pressed and focused
    // readers, so the icon's state follows the real touches on the box.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    Box(
        modifier =
            modifier
                .size(Dimens.spacing48Alt)
                .tappable(enabled = enabled, role = Role.Button, interactionSource = interactionSource, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Rebuilt on each recomposition from the current pressed, focused and enabled values, so a
        // disabled button that is pressed carries both "pressed" and "disabled".
        val stateSet =
            buildSet {
                if (pressed) add("pressed")
                if (focused) add("focused")
                if (!enabled) add("disabled")
            }
        // The configured float is taken as dp, so a configured 18 gives an 18.dp icon, and 22f is
        // passed alongside the key.
        val iconSize = componentStyle("icon").getFloat("text.icon_size", 22f).dp
        ConfiguredIcon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize).alpha(if (!enabled) 0.38f else if (pressed) 0.58f else 1f),
            tint = LocalIconTint.current ?: AppTheme.colors.icon,
            stateSet = stateSet,
        )
    }
}

@Composable
fun AppNavBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    centerTitle: Boolean = false,
    slot: String = "header",
    menus: Map<String, () -> Unit> = emptyMap(),
    // Other names callers give the parameters around them (tags, back handler, menu actions).
    testTag: String? = null,
    testId: String? = null,
    tag: String? = null,
    nodeId: String? = null,
    rootTestTag: String? = null,
    screenId: String? = null,
    blockId: String? = null,
    configKey: String? = null,
    name: String? = null,
    styleKey: String? = null,
    leading: (() -> Unit)? = null,
    onLeadingClick: (() -> Unit)? = null,
    showBackButton: Boolean = true,
    actions: (@Composable RowScope.() -> Unit)? = null,
    actionHandlers: Map<String, (() -> Unit)?>? = null,
    callbacks: Map<String, (() -> Unit)?>? = null,
    menuActions: Map<String, (() -> Unit)?>? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    after: (@Composable RowScope.() -> Unit)? = null,
    trailingContent: @Composable RowScope.() -> Unit = {},
) {
    // The first non-null of the nine tag aliases is used, in this order; if all are null, null is
    // passed on.
    val modifier = modifier.optionalTestTag(testTag ?: testId ?: tag ?: nodeId ?: rootTestTag ?: screenId ?: blockId ?: configKey ?: name)
    // With showBackButton false there is no back action, even when onBack is given.
    val onBack = if (showBackButton) onBack ?: leading ?: onLeadingClick else null
    // Pairs added after menus replace earlier keys, so a "share" entry in callbacks beats the same
    // key in menus or actionHandlers, and menuActions beats both; entries with null values are
    // dropped.
    val menus = menus + listOfNotNull(actionHandlers, callbacks, menuActions).flatMap { it.entries }.mapNotNull { (k, v) -> v?.let { k to it } }
    val slot = styleKey ?: slot
    val trailingContent = trailing ?: after ?: actions ?: trailingContent
    // When the page flag is set, the bar returns before registering actions, so it neither draws
    // anything nor registers its menus.
    if (LocalPageFlag.current) return
    registerPageActions(menus)
    val brand = LocalBrandStyle.current
    // Header JSON is used only when the brand marks this slot as a header slot; otherwise every
    // caller value below is kept.
    val configuredHeader = if (brand.isHeaderSlot(slot)) brand.headerJson() else null
    // org.json getBoolean throws when the key is missing, so a configured header must have a
    // boolean "visible"; false hides the whole bar.
    if (configuredHeader?.getBoolean("visible") == false) return
    // Without an explicit back handler, the configured "target" back mode uses the menu dismiss action.
    val backAction =
        onBack ?: LocalMenuDismissAction.current.takeIf { configuredHeader?.optJSONObject("back")?.optString("mode") == "target" }
    // isNull is true both for a missing key and for a JSON null, so only a real string title
    // replaces the caller's title.
    val configuredTitle =
        if (configuredHeader != null && !configuredHeader.isNull("title")) configuredHeader.getString("title") else title
    // A configured header must also have "show_subtitle" (getBoolean throws otherwise); false
    // hides the subtitle, and if it is true a non-null configured subtitle replaces the caller's.
    val subtitleText =
        if (configuredHeader != null && !configuredHeader.getBoolean("show_subtitle")) {
            null
        } else if (configuredHeader != null && !configuredHeader.isNull("subtitle")) {
            configuredHeader.getString("subtitle")
        } else {
            subtitle
        }
    // The height is read here during composition, so a change to the metrics recomposes the
    // header.
    val showBottomDivider = LocalNavBarMetrics.current.height.floatValue > 0f
    val dividerColor = AppTheme.colors.divider
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .applyStyleModifier(componentStyle("header", slot), false)
                .drawBehind {
                    // The line is drawn one pixel above the bottom edge of the whole column;
                    // drawBehind comes before statusBarsPadding in the chain, so the drawn area
                    // includes the status bar inset.
                    if (showBottomDivider) {
                        drawLine(
                            color = dividerColor,
                            start = Offset(0f, size.height - 1f),
                            end = Offset(size.width, size.height - 1f),
                        )
                    }
                }.statusBarsPadding(),
    ) {
        // The header icon tint takes precedence over the theme colour inside AppIconButton,
        // because that button reads LocalIconTint before it falls back.
        CompositionLocalProvider(LocalIconTint provides AppTheme.colors.headerIcon, LocalComponentStyle provides componentStyle("header", slot)) {
            // With a back button, the side padding shrinks to spacing4 and item spacing drops to
            // 0, since the 48dp button already gives its own space.
            AppBarWidth(
                modifier =
                    Modifier
                        .heightIn(min = Dimens.spacing48Wide)
                        .padding(
                            start = if (backAction == null) AppTheme.dimens.spacing16Third else Dimens.spacing4,
                            end = if (backAction == null) AppTheme.dimens.spacing16Third else Dimens.spacing4,
                        ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(if (backAction != null) 0.dp else Dimens.appBarItemSpacing),
            ) {
                leadingContent?.invoke()
                if (backAction != null) {
                    AppIconButton(icon = AppIcons.arrowLeft, contentDescription = "返回", onClick = backAction)
                }
                // Weight 1f gives the titles all leftover width, which pushes the trailing row to
                // the end.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = if (centerTitle) Alignment.CenterHorizontally else Alignment.Start,
                ) {
                    ConfiguredText(
                        text = configuredTitle,
                        style = componentStyle("header", slot).applyTextStyle(AppTheme.type.navTitle),
                        color = componentStyle("header", slot).getColor("text.color"),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        styleConfig = componentStyle("header", slot),
                    )
                    // A blank configured or caller subtitle is skipped as well as a null one.
                    if (!subtitleText.isNullOrBlank()) {
                        ConfiguredText(
                            text = subtitleText,
                            style = AppTheme.type.navSubtitle,
                            color = AppTheme.colors.textSecondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // When the title is centred, the trailing row is at least as wide as one
                // AppIconButton.
                Row(
                    modifier = if (centerTitle) Modifier.widthIn(min = Dimens.spacing48Alt) else Modifier,
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Configured menus replace the caller's trailing content.
                    if (configuredHeader != null && !configuredHeader.isNull("menus")) {
                        // The configured menu list is given the merged handler map from above to
                        // run its items.
                        ConfiguredHeaderMenus(configuredHeader.getJSONArray("menus"), menus)
                    } else {
                        trailingContent()
                    }
                }
            }
        }
    }
}

/**
 * Each nullable alias wins over its plain parameter, so a non-null tileSize replaces size.
 */
@Composable
fun IconTile(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = AppTheme.colors.tileIcon,
    background: Color = AppTheme.colors.tileBackground,
    size: Dp = Dimens.spacing44Alt,
    backgroundColor: Color? = null,
    iconTint: Color? = null,
    tileSize: Dp? = null,
) {
    val tint = iconTint ?: tint
    val background = backgroundColor ?: background
    val size = tileSize ?: size
    Box(
        modifier =
            modifier
                .size(size)
                .background(background, RoundedCornerShape(if (size < 36.dp) 10.dp else 14.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Icon size steps with the tile size: a 30dp tile gets 16dp, a 40dp tile 18dp, and 44dp or
        // more 22dp.
        ConfiguredIcon(icon, null, Modifier.size(if (size < 32.dp) 16.dp else if (size < 44.dp) 18.dp else 22.dp), tint)
    }
}

/** Height in px of the nav bar area below; 0 when nothing reports one. */
class NavBarMetrics {
    /**
     * Kept as Compose float state, so writing it recomposes any composable that reads floatValue,
     * such as the header's divider check.
     */
    val height = mutableFloatStateOf(0f)
}
