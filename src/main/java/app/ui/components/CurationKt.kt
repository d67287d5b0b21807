/*
 * Compose building blocks for a curation screen: a category filter row, a row of sort tabs, and
 * directory cards for reading entries and shop products. Both card entry points first settle their
 * overriding parameters, then hand a title, a cover path and a detail slot to one private card
 * layout. That layout places a square cover beside or above a text column, depending on whether
 * the card is compact. The cover turns its path into a URL through AppConfig and falls back to a
 * fixed caption when there is no URL or the image fails to load.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import app.config.AppConfig
import app.model.ReadingEntry
import app.model.ShopProduct
import app.theme.AppDimens
import app.theme.AppTheme
import app.theme.Dimens

/**
 * Passes everything straight to filterRow; the only work here is the default for values, which for
 * three options is the list 0, 1, 2.
 */
@Composable
public fun CurationCategoryButtons(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    // By default each option is identified by its position.
    values: List<Int> = options.indices.toList(),
) {
    filterRow(options, selected, onSelect, values = values)
}

/**
 * Draws a cover inside a Box styled as an "image" component in the "cover" tone, centring its
 * content so the fallback caption sits in the middle. When placeholder is true the image is fitted
 * whole; otherwise it is cropped to fill the box.
 */
@Composable
private fun CurationCover(path: String?, placeholder: Boolean, modifier: Modifier) {
    val boxModifier = modifier.componentStyleModifier(rememberComponentStyle(role = "image", tone = "cover"))

    Box(modifier = boxModifier, contentAlignment = Alignment.Center) {
        // The path is resolved with the editorial placeholder fallback enabled; a null result
        // means there is nothing to load, so the caption is drawn instead of starting an image
        // request.
        val url =
            AppConfig.resolveUrl(path, editorialMediaPlaceholderFallback = true)
        if (url == null) {
            ConfiguredText(
                text = "\u6682\u65e0\u5c01\u9762",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.caption,
            )
        } else {
            // While loading, an empty full-size Box keeps the cover area blank. On error the same
            // caption as the null-URL case is shown, so a missing cover and a broken one look
            // alike.
            SubcomposeAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                loading = {
                    Box(modifier = Modifier.fillMaxSize())
                },
                error = {
                    ConfiguredText(
                        text = "\u6682\u65e0\u5c01\u9762",
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.typography.caption,
                    )
                },
                contentScale = if (placeholder) ContentScale.Fit else ContentScale.Crop,
            )
        }
    }
}

@Composable
public fun CurationDirectoryArticle(
    entry: ReadingEntry,
    compact: Boolean = true,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    role: String = "card",
    fullWidth: Boolean? = null,
    onOpen: (() -> Unit)? = null,
) {
    // A non-null fullWidth overrides compact: fullWidth = true gives compact = false, fullWidth =
    // false gives true, and null keeps the compact argument.
    val compact = fullWidth?.not() ?: compact
    // When onOpen is supplied it replaces onClick, so callers may use either name for the click
    // handler.
    val onClick = onOpen ?: onClick
    CurationDirectoryCard(
        title = entry.title,
        path = entry.coverUrl,
        compact = compact,
        placeholder = false,
        modifier = modifier,
        onClick = onClick,
        role = role,
        content = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacingXs),
            ) {
                // A null category name becomes an empty string. Weight 1f lets this text take the
                // leftover width, which pushes the view count to the end of the row.
                ConfiguredText(
                    text = entry.categoryName.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = AppTheme.typography.body,
                )
                // clearAndSetSemantics drops the icon's and number's own semantics and sets one
                // description that contains the grouped count, so accessibility services announce
                // the view count as a single phrase.
                Row(
                    modifier =
                        Modifier.clearAndSetSemantics {
                            contentDescription =
                                "\u6d4f\u89c8\u91cf ${groupDigits(entry.viewCount)} \u6b21"
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacingXxs),
                ) {
                    ConfiguredIcon(
                        imageVector = AppIcons.eye,
                        contentDescription = null,
                        modifier = Modifier.size(Dimens.iconSm),
                        tint = AppTheme.colors.textSecondary,
                    )
                    ConfiguredText(
                        text = groupDigits(entry.viewCount),
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.typography.body,
                    )
                }
            }
        },
    )
}

/**
 * Shared card used by both directory entries: an AppCard in the "media" tone whose body is a cover
 * plus a text column. The caller's content is placed under the title.
 */
@Composable
private fun CurationDirectoryCard(
    title: String,
    path: String?,
    compact: Boolean,
    placeholder: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    role: String,
    content: @Composable () -> Unit,
) {
    AppCard(
        modifier = modifier,
        onClick = onClick,
        role = role,
        tone = "media",
    ) {
        // Compact covers are a fixed 60 dp square. Regular covers span the card width and keep a
        // 1:1 ratio, so their height equals the card width.
        val coverContent: @Composable () -> Unit = {
            val coverModifier =
                if (compact) {
                    Modifier.size(
                        60.dp,
                    )
                } else {
                    Modifier.fillMaxWidth().aspectRatio(1f)
                }
            CurationCover(
                path,
                placeholder,
                coverModifier,
            )
        }
        // The text column takes its modifier from the caller because its width rule depends on the
        // layout. Beside a cover it needs weight to fill the remaining width; when stacked it
        // fills the width. The title is limited to two lines and ellipsised.
        val textContent: @Composable (Modifier) -> Unit = { textModifier ->
            Column(
                modifier = textModifier.padding(Dimens.spacingSm),
                verticalArrangement = Arrangement.spacedBy(Dimens.spacingXs),
            ) {
                ConfiguredText(
                    text = title,
                    color = AppTheme.colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = AppTheme.typography.label,
                )
                content()
            }
        }

        // Compact cards put the cover beside the text, regular ones stack it above.
        if (compact) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                coverContent()
                textContent(Modifier.weight(1f))
            }
        } else {
            coverContent()
            textContent(Modifier.fillMaxWidth())
        }
    }
}

@Composable
public fun CurationDirectoryProduct(
    product: ShopProduct,
    compact: Boolean = true,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    role: String = "card",
    fullWidth: Boolean? = null,
    onOpen: (() -> Unit)? = null,
) {
    val compact = fullWidth?.not() ?: compact
    val onClick = onOpen ?: onClick
    // Product cards pass placeholder = true, so their covers are fitted rather than cropped. The
    // visible price uses formatCompact, while the spoken status given to coinDetailsModifier uses
    // formatInt, so the short form can be shown while the full number is read aloud.
    CurationDirectoryCard(
        title = product.title,
        path = product.cover,
        compact = compact,
        placeholder = true,
        modifier = modifier,
        onClick = onClick,
        role = role,
        content = {
            val displayPrice = "${formatCompact(product.coinPrice)} ${AppConfig.brandName}"
            val spokenPrice = "${formatInt(product.coinPrice)} ${AppConfig.brandName}"

            ConfiguredText(
                text = displayPrice,
                modifier =
                    Modifier.coinDetailsModifier(
                        spokenStatus = spokenPrice,
                    ),
                color = AppTheme.colors.price,
                style = AppTheme.typography.title,
            )
            if (product.isSoldOut) {
                // This extra caption appears only for sold-out products, so it adds a line below
                // the price only in that case.
                ConfiguredText(
                    text = "\u6682\u65f6\u552e\u7f44",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.typography.caption,
                )
            }
        },
    )
}

/**
 * Shows the labels as equal-width tabs between two dividers. A tab is active when its index equals
 * selected, so a selected value outside 0 until labels.size leaves every tab inactive.
 */
@Composable
public fun CurationSortButtons(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        appDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingXs),
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEachIndexed { index, label ->
                val active = index == selected
                // Each tab gets weight 1f, so four labels each take a quarter of the row minus
                // spacing. It is at least the minimum touch-target height, reports its selected
                // state to accessibility, and calls onSelect with its own index when pressed.
                Box(
                    modifier =
                        Modifier.weight(1f)
                            .heightIn(min = Dimens.minTouchTarget)
                            .semantics { this.selected = active }
                            .pressable(
                                onClick = { onSelect(index) },
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    ConfiguredText(
                        text = label,
                        modifier = Modifier.padding(horizontal = Dimens.spacingXxs),
                        color = if (active) colors.primary else colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = AppTheme.typography.heading.copy(fontWeight = if (active) FontWeight.Bold else FontWeight.Medium),
                    )
                    // Underline marking the active sort option.
                    if (active) {
                        // The active tab's indicator is a 2 dp bar in the primary colour, centred
                        // at the bottom of the tab and lifted by the indicator bottom padding.
                        Box(
                            modifier =
                                Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = Dimens.indicatorBottomPadding)
                                    .width(Dimens.indicatorWidth)
                                    .height(2.dp)
                                    .background(colors.primary),
                        )
                    }
                }
            }
        }
        appDivider()
    }
}

/**
 * Returns the dimension set of the current AppTheme, so callers read the same values as the rest
 * of the themed UI.
 */
@Composable
public fun curationDimens(): AppDimens = AppTheme.dimens
