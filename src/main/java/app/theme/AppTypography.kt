/*
 * Converts each TextStyleSpec of Typography.textStyles into a Compose TextStyle once, when
 * AppTypography is constructed, and keeps the results in a private map under the same keys. Each
 * named property looks up its key in that map on every read. The aliases and call forms further
 * down read a named property rather than the map, so each one resolves to exactly one entry. A map
 * passed to the constructor replaces the default set as a whole, and toTextStyle turns each spec's
 * plain numbers into sp, em and FontWeight values.
 */
package app.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * The app's text styles, one per key of [Typography.textStyles]; the other names read one of them.
 */
@Immutable
class AppTypography(private val styles: Map<String, TextStyle> = Typography.textStyles.mapValues { it.value.toTextStyle() }) {
    // getValue throws NoSuchElementException when the key is missing, so a constructor map without
    // "display" fails when this property is read, not when the object is built.
    val display: TextStyle get() = styles.getValue("display")
    val h1: TextStyle get() = styles.getValue("h1")
    val h2: TextStyle get() = styles.getValue("h2")
    val h3: TextStyle get() = styles.getValue("h3")
    val section: TextStyle get() = styles.getValue("section")
    // The body, readBody and bodyCopy entries hold equal specs (14 sp on a 24 sp line, weight
    // 400), yet each key is converted into its own TextStyle.
    val body: TextStyle get() = styles.getValue("body")
    val read: TextStyle get() = styles.getValue("read")
    val readBody: TextStyle get() = styles.getValue("readBody")
    val cap: TextStyle get() = styles.getValue("cap")
    val overline: TextStyle get() = styles.getValue("overline")
    val micro: TextStyle get() = styles.getValue("micro")
    // heroNum and heroInput share display's numbers: 34 sp on a 38 sp line, weight 700, tracking
    // -0.025 em.
    val heroNum: TextStyle get() = styles.getValue("heroNum")
    val heroInput: TextStyle get() = styles.getValue("heroInput")
    val headline: TextStyle get() = styles.getValue("headline")
    val bodyCopy: TextStyle get() = styles.getValue("bodyCopy")
    val label: TextStyle get() = styles.getValue("label")
    val buttonLg: TextStyle get() = styles.getValue("buttonLg")
    val buttonMd: TextStyle get() = styles.getValue("buttonMd")
    val buttonSm: TextStyle get() = styles.getValue("buttonSm")
    val buttonXs: TextStyle get() = styles.getValue("buttonXs")
    val tab: TextStyle get() = styles.getValue("tab")
    val filter: TextStyle get() = styles.getValue("filter")
    val segment: TextStyle get() = styles.getValue("segment")
    val dialogTitle: TextStyle get() = styles.getValue("dialogTitle")
    val emptyTitle: TextStyle get() = styles.getValue("emptyTitle")
    val price: TextStyle get() = styles.getValue("price")
    val articleTitle: TextStyle get() = styles.getValue("articleTitle")

    // Names the screens use for the styles above; each reads one style and holds none of its own.
    val bodyStyle: TextStyle get() = body
    val bodyMedium: TextStyle get() = body
    val baseStyle: TextStyle get() = body
    // Every name from caption down to captionNumeric returns cap, which is 11.5 sp on an 18 sp
    // line at weight 400.
    val caption: TextStyle get() = cap
    val captionStyle: TextStyle get() = cap
    val bodySmall: TextStyle get() = cap
    val metaStyle: TextStyle get() = cap
    val footnote: TextStyle get() = cap
    val smallStyle: TextStyle get() = cap
    val dateStyle: TextStyle get() = cap
    val hint: TextStyle get() = cap
    val hintStyle: TextStyle get() = cap
    val secondaryStyle: TextStyle get() = cap
    val subtitle: TextStyle get() = cap
    val subtitleStyle: TextStyle get() = cap
    val navSubtitle: TextStyle get() = cap
    val placeholder: TextStyle get() = cap
    val captionNumeric: TextStyle get() = cap
    val tag: TextStyle get() = micro
    val tagStyle: TextStyle get() = micro
    val badge: TextStyle get() = micro
    val badgeLabel: TextStyle get() = micro
    val pageIndicatorStyle: TextStyle get() = micro
    // title through bodySemibold return h3, so bodyStrong and bodySemibold are 14.5 sp at weight
    // 600 rather than body's 14 sp at 400.
    val title: TextStyle get() = h3
    val titleStyle: TextStyle get() = h3
    val titleSmall: TextStyle get() = h3
    val cardTitle: TextStyle get() = h3
    val bodyStrong: TextStyle get() = h3
    val bodySemibold: TextStyle get() = h3
    val titleMedium: TextStyle get() = section
    val sectionTitle: TextStyle get() = section
    val sectionTitleStyle: TextStyle get() = section
    val heading: TextStyle get() = section
    val navTitle: TextStyle get() = section
    val sheetTitle: TextStyle get() = section
    // headline is 20 sp on a 28 sp line with -0.01 em tracking, while headlineLarge below skips to
    // h1 at 28 sp on a 36 sp line.
    val titleLarge: TextStyle get() = headline
    val headlineStyle: TextStyle get() = headline
    val headlineSmall: TextStyle get() = headline
    val headlineLarge: TextStyle get() = h1
    val labelStyle: TextStyle get() = label
    val labelMedium: TextStyle get() = label
    val button: TextStyle get() = label
    val chipLabel: TextStyle get() = label
    val navLabel: TextStyle get() = label
    val bodyLarge: TextStyle get() = read
    val reading: TextStyle get() = read
    val priceStyle: TextStyle get() = price
    val amount: TextStyle get() = price
    val amountStyle: TextStyle get() = price
    val statValue: TextStyle get() = heroNum
    val valueStyle: TextStyle get() = heroNum
    val filterLabel: TextStyle get() = filter
    val segmentLabel: TextStyle get() = segment

    // Call forms (`type.body()`) and the short names of the compiled theme (`type.j`), as callers write them.
    fun body(): TextStyle = body
    // caption() reaches cap in two steps, through the caption property, so changing that alias
    // changes both forms.
    fun caption(): TextStyle = caption
    fun bodyStyle(): TextStyle = bodyStyle
    fun placeholder(): TextStyle = placeholder
    fun labelStyle(): TextStyle = labelStyle
    fun label(): TextStyle = label
    fun bodySemibold(): TextStyle = bodySemibold
    fun cardTitle(): TextStyle = cardTitle
    fun captionStyle(): TextStyle = captionStyle
    fun titleStyle(): TextStyle = titleStyle
}

/** Sizes in sp, weight on the 100 to 900 scale, tracking in em. */
fun TextStyleSpec.toTextStyle(): TextStyle =
    TextStyle(fontSize = fontSize.sp, lineHeight = lineHeight.sp, fontWeight = FontWeight(fontWeight), letterSpacing = letterSpacing.em)
