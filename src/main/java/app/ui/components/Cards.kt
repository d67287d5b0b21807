/*
 * Builds the shared card-style pieces of the UI with Jetpack Compose: section headers, styled card
 * and list containers, article covers, article rows and cards, and key-value rows. AppCard and
 * AppListContainer look up a component style by name, variant, tone and state. They apply it
 * through applyStyleModifier and hand it to their content through composition locals, so children
 * can read the same style. The article composables lay out a ReadingEntry around ArticleCover,
 * which resolves the cover URL and falls back to ArticleCoverPlaceholder.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import app.model.ReadingEntry
import app.locals.LocalBrandStyle
import app.theme.AppTheme
import app.theme.Dimens
import app.config.AppConfig

/**
 * Cover widths for ArticleMediaRow, whose row height is CompactCoverSize. A compact cover is 75 by
 * 75 dp and a wide one is 120 by 75 dp.
 */
val CompactCoverSize = 75.dp
val WideCoverSize = 120.dp

/**
 * Lays out a single row whose label takes the free width on one ellipsized line. leadingIcon is
 * drawn as text after the label only when actionText is null. The action button with its chevron
 * appears only when both actionText and onClick are given. So actionText without onClick shows
 * neither the leadingIcon text nor a button.
 */
@Composable
fun SectionHeader(
    label: String,
    modifier: Modifier = Modifier,
    actionText: String? = null,
    onClick: (() -> Unit)? = null,
    leadingIcon: String? = null,
) {
    val colors = AppTheme.colors
    val type = AppTheme.type
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // When the leadingIcon text also shows, both texts carry weight 1 and split the free width
        // evenly.
        ConfiguredText(
            modifier = Modifier.weight(1f),
            text = label,
            color = colors.textSecondary,
            style = type.label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (leadingIcon != null && actionText == null) {
            Spacer(Modifier.width(Dimens.spacing8))
            ConfiguredText(
                modifier = Modifier.weight(1f),
                text = leadingIcon,
                color = colors.textTertiary,
                style = type.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (actionText != null && onClick != null) {
            RenderButton(
                text = actionText,
                onClick = onClick,
                variant = ButtonVariant.Text,
                size = ButtonSize.Xs,
            ) {
                ConfiguredIcon(AppIcons.chevronRight, null, modifier = Modifier.size(14.dp), tint = AppTheme.colors.textTertiary)
            }
        }
    }
}

/**
 * Uses the same color and style as the SectionHeader label, but without the row layout or the
 * one-line limit that SectionHeader passes.
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    ConfiguredText(
        modifier = modifier,
        text = text,
        color = AppTheme.colors.textSecondary,
        style = AppTheme.type.label,
    )
}

/**
 * Applies the base card component style with no variant, tone or state. Unlike AppCard, it passes
 * no pressed state to the style lookup.
 */
@Composable
fun Modifier.cardSurface(
    shape: Shape,
    bordered: Boolean = false,
): Modifier = this.applyStyleModifier(componentStyle("card"), false)

/**
 * Builds a card as a Column whose look comes from the card component style for the resolved
 * variant, tone and pressed state. Each aliased value takes the first non-null name in its chain,
 * and content runs with LocalComponentStyle set to the resolved style.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    style: CardStyle = CardStyle.Surface,
    onClick: (() -> Unit)? = null,
    padding: PaddingValues? = null,
    variant: String = "card",
    tone: String = "",
    arrangement: Arrangement.Vertical = Arrangement.Top,
    testTag: String? = null,
    role: String? = null,
    // Other names callers give padding, arrangement and the tag.
    contentPadding: PaddingValues? = null,
    verticalArrangement: Arrangement.Vertical? = null,
    testId: String? = null,
    tag: String? = null,
    key: String? = null,
    name: String? = null,
    blockId: String? = null,
    configuredTagContextKey: String? = null,
    interactionId: String? = null,
    componentPrefix: String? = null,
    feature: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The chain stops at the first non-null name, testTag first and interactionId last. If all
    // eight are null, optionalTestTag receives null.
    val modifier = modifier.optionalTestTag(testTag ?: testId ?: tag ?: key ?: name ?: blockId ?: configuredTagContextKey ?: interactionId)
    // role wins over componentPrefix, which wins over the variant parameter, whose default is
    // card. tone is replaced whenever feature is non-null, even when feature is an empty string.
    val variant = role ?: componentPrefix ?: variant
    val tone = feature ?: tone
    val padding = contentPadding ?: padding
    val arrangement = verticalArrangement ?: arrangement
    // The same source is passed to pressable below and read here, so a press switches the style
    // lookup to the pressed state. Without onClick nothing emits into it and states stays empty.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val states = if (pressed) setOf("pressed") else emptySet<String>()
    val cardStyle = componentStyle("card", variant, tone, states)
    // Holds the layout direction that the left and right padding calculations below need.
    val density = LocalLayoutDirection.current
    // With no caller padding, the style's padding is used as is. Otherwise each side takes the
    // style's explicit padding field when present, and the caller's side when not. For example, a
    // style defining only padding.top as 6 with caller padding of 16 on every side gives 16, 6,
    // 16, 16.
    val contentPadding = if (padding == null) cardStyle.padding else PaddingValues(
        start = if (cardStyle.hasCustomField("padding.left")) cardStyle.getFloat("padding.left").dp else padding.calculateLeftPadding(density),
        top = if (cardStyle.hasCustomField("padding.top")) cardStyle.getFloat("padding.top").dp else padding.calculateTopPadding(),
        end = if (cardStyle.hasCustomField("padding.right")) cardStyle.getFloat("padding.right").dp else padding.calculateRightPadding(density),
        bottom = if (cardStyle.hasCustomField("padding.bottom")) cardStyle.getFloat("padding.bottom").dp else padding.calculateBottomPadding(),
    )
    val clickModifier = if (onClick != null) Modifier.pressable(onClick, interactionSource = interaction) else Modifier
    // Flat skips the style modifier but still uses the style's padding and row gap. A
    // layout.row_gap field in the style replaces the arrangement argument with fixed spacing of
    // that many dp.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(clickModifier)
            .then(if (style == CardStyle.Flat) Modifier else Modifier.applyStyleModifier(cardStyle, false))
            .padding(contentPadding),
        verticalArrangement = if (cardStyle.hasCustomField("layout.row_gap")) Arrangement.spacedBy(cardStyle.getFloat("layout.row_gap").dp) else arrangement,
    ) {
        // Children read cardStyle through LocalComponentStyle, so nested components can follow the
        // card's variant, tone and pressed state.
        CompositionLocalProvider(LocalComponentStyle provides cardStyle) {
            content()
        }
    }
}

/**
 * Groups rows in a full-width column styled by the list component style with tone grouped. The
 * spacing between children always comes from that style's layout.row_gap. Children see
 * LocalGroupedFlag as true and LocalListConfig set to the same style lookup.
 */
@Composable
fun AppListContainer(
    modifier: Modifier = Modifier,
    variant: String = "list",
    testTag: String? = null,
    tag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val modifier = modifier.optionalTestTag(testTag ?: tag)
    val listStyle = componentStyle("list", variant, "grouped")
    Column(
        modifier = modifier
            .fillMaxWidth()
            .applyStyleModifier(componentStyle("list", variant, "grouped")),
        verticalArrangement = Arrangement.spacedBy(listStyle.getFloat("layout.row_gap").dp),
    ) {
        CompositionLocalProvider(
            LocalGroupedFlag provides true,
            LocalListConfig provides componentStyle("list", variant, "grouped"),
        ) {
            content()
        }
    }
}

/**
 * Forwards every argument unchanged to ReadingCard.
 */
@Composable
fun ArticleCard(
    entry: ReadingEntry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    ReadingCard(entry, onClick, modifier, compact)
}

/**
 * Clips to rounded corners from the brand image_radius token, or to square corners when noRadius
 * is set, over a surfaceVariant background. When resolveUrl returns null, the placeholder is drawn
 * directly. Otherwise the image is cropped to fill the box and the placeholder shows while loading
 * and on error. The box takes its size from the caller's modifier.
 */
@Composable
fun ArticleCover(
    coverUrl: String?,
    modifier: Modifier = Modifier,
    noRadius: Boolean = false,
    fallbackIconSize: Dp = 22.dp,
) {
    val colors = AppTheme.colors
    val resolvedCover = AppConfig.resolveUrl(coverUrl, true)
    // The token is a plain number that becomes dp below, so a value of 8 gives 8 dp corners.
    val radius = if (noRadius) 0f else LocalBrandStyle.current.tokens.dimension("image_radius")
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(radius.dp))
            .background(colors.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (resolvedCover != null) {
            SubcomposeAsyncImage(
                model = resolvedCover,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                loading = { ArticleCoverPlaceholder(fallbackIconSize) },
                error = { ArticleCoverPlaceholder(fallbackIconSize) },
            )
        } else {
            ArticleCoverPlaceholder(fallbackIconSize)
        }
    }
}

/**
 * Centers the book icon at the given size in the tertiary tint. fillMaxSize makes it cover the
 * area the cover box gives it.
 */
@Composable
fun ArticleCoverPlaceholder(
    size: Dp = 22.dp,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        ConfiguredIcon(AppIcons.book, null, modifier = Modifier.size(size), tint = AppTheme.colors.textTertiary)
    }
}

/**
 * Fixed-height row with the cover on the left and a text column on the right. The lines shown
 * depend on the system font scale. The category needs a scale under 1.5 and the excerpt a scale
 * under 1.05. At 1.2 only the category and title show, and at 1.6 only the title shows.
 */
@Composable
fun ArticleMediaRow(
    entry: ReadingEntry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val colors = AppTheme.colors
    val type = AppTheme.type
    // A blank or missing category name falls back to a fixed label, so the category line is never
    // empty.
    val category = entry.categoryName?.takeIf { it.isNotBlank() } ?: "未分类"
    // A blank excerpt becomes null, so the excerpt line and its spacer are skipped.
    val excerpt = entry.summaryOrExcerpt?.takeIf { it.isNotBlank() }
    val fontScale = LocalDensity.current.fontScale
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(CompactCoverSize)
            .pressable(onClick = onClick)
            .cardSurface(RoundedCornerShape(Dimens.spacing18)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // noRadius keeps the cover square-cornered inside the row. Its width follows compact and
        // its height fills the row.
        ArticleCover(
            coverUrl = entry.coverUrl,
            modifier = Modifier
                .width(if (compact) CompactCoverSize else WideCoverSize)
                .fillMaxHeight(),
            noRadius = true,
            fallbackIconSize = 28.dp,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, top = 8.dp, end = 14.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            if (fontScale < 1.5f) {
                ConfiguredText(
                    text = category,
                    color = colors.primary,
                    style = type.micro,
                    maxLines = 1,
                )
                Spacer(Modifier.height(2.dp))
            }
            ConfiguredText(
                text = entry.title,
                color = colors.textPrimary,
                style = type.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Both conditions are needed. The excerpt is dropped at larger font scales even when
            // one exists.
            if (excerpt != null && fontScale < 1.05f) {
                Spacer(Modifier.height(2.dp))
                ConfiguredText(
                    text = excerpt,
                    color = colors.textSecondary,
                    style = type.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Puts the key on the left in up to two lines and the value right-aligned in up to three lines. A
 * non-null label replaces key, so callers may pass either one. Only the value has weight, so the
 * key is measured at its natural width first and the value gets what remains. emphasize switches
 * the value from Medium to SemiBold.
 */
@Composable
fun KeyValueRow(
    key: String = "",
    value: String,
    modifier: Modifier = Modifier,
    emphasize: Boolean = false,
    verticalPadding: Dp = 12.dp,
    label: String? = null,
    mono: Boolean = false,
    valueModifier: Modifier = Modifier,
) {
    val key = label ?: key
    val colors = AppTheme.colors
    val type = AppTheme.type
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ConfiguredText(
            text = key,
            color = colors.textSecondary,
            style = type.body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Keeps a fixed 20 dp gap between key and value, however long either text is.
        Spacer(Modifier.width(20.dp))
        ConfiguredText(
            text = value,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = type.body.copy(fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Medium),
            textAlign = TextAlign.End,
            softWrap = true,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws one entry in one of two layouts chosen by compact. The compact layout is a vertical card:
 * a full-width cover, a title of up to two lines, then the category on the left and the view count
 * with a fixed suffix on the right. The other layout is a padded row with a 56 dp rounded cover, a
 * line joining category and view count with a middle dot, the title, and a trailing chevron.
 */
@Composable
fun ReadingCard(
    entry: ReadingEntry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val colors = AppTheme.colors
    val type = AppTheme.type
    // A blank or missing category falls back to a fixed label, as in ArticleMediaRow.
    val category = entry.categoryName?.takeIf { it.isNotBlank() } ?: "未分类"
    if (compact) {
        Column(
            modifier = modifier
                .pressable(onClick = onClick)
                .cardSurface(RoundedCornerShape(Dimens.spacing18)),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The height follows the width at 1.6 to 1, so a card 200 dp wide gets a cover 125 dp
            // tall.
            ArticleCover(
                coverUrl = entry.coverUrl,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.6f),
                noRadius = true,
            )
            ConfiguredText(
                text = entry.title,
                color = colors.textPrimary,
                style = type.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = Dimens.spacing10, top = Dimens.spacing4, end = Dimens.spacing10, bottom = Dimens.spacing10),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing4),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the category carries weight, so it is shortened with an ellipsis while the
                // view count keeps its full width.
                ConfiguredText(
                    modifier = Modifier.weight(1f),
                    text = category,
                    color = colors.textTertiary,
                    style = type.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                ConfiguredText(
                    text = "${entry.viewCount} 阅读",
                    color = colors.textTertiary,
                    style = type.caption,
                    maxLines = 1,
                )
            }
        }
        // The early return keeps the row layout below from also being drawn under the compact
        // card.
        return
    }
    Row(
        modifier = modifier
            .pressable(onClick = onClick)
            .cardSurface(RoundedCornerShape(Dimens.spacing18))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArticleCover(
            coverUrl = entry.coverUrl,
            modifier = Modifier.size(56.dp),
            noRadius = false,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // For a category Tech and viewCount 42, this line reads Tech · 42 followed by the
            // fixed suffix, on one ellipsized line.
            ConfiguredText(
                text = "$category · ${entry.viewCount} 阅读",
                color = colors.textTertiary,
                style = type.micro,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            ConfiguredText(
                text = entry.title,
                color = colors.textPrimary,
                style = type.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The chevron has no weight, so it keeps its 15 dp while the text column shrinks.
        ConfiguredIcon(AppIcons.chevronRight, null, modifier = Modifier.size(15.dp), tint = colors.textTertiary)
    }
}

/** Surface draws the card background and border; Flat draws none. */
enum class CardStyle { Surface, Flat }
