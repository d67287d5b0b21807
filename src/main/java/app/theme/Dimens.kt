/*
 * Keeps the app's fixed layout sizes in dp in one singleton; they are set once when the object is
 * first touched and are only read after that. Each size number sits in a local that feeds every
 * field of that size, so fields with different suffixes can share one value. The second half gives
 * screens other names for these fields, and because each name reads a field, changing a field's
 * assignment moves every name built on it. minTouchTarget alone tracks LockedUiConstraints on
 * every read. Spacing12Third differs from spacing12Third only in case, so its getter carries a
 * JvmName to avoid two getSpacing12Third methods on the JVM class.
 */
package app.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.LockedUiConstraints

/**
 * The object is created before the init block runs. Nothing here may read a spacing field before
 * the init block has assigned it.
 */
object Dimens {
    /**
     * These vals have no initializers, so Kotlin requires each to be assigned exactly once in
     * init; a new field declared here must get its assignment there or the object will not
     * compile.
     */
    val spacing12Third: Dp
    val spacing36Wide: Dp
    val spacing32Alt: Dp
    val spacing48Wide: Dp
    val spacing16Third: Dp
    val spacing36Alt: Dp
    val spacing32Fourth: Dp
    val spacing18: Dp
    val spacing14Alt: Dp
    val spacing18Alt: Dp
    val spacing12Fifth: Dp
    val spacing52: Dp
    val spacing16Fourth: Dp
    val spacing12Alt: Dp
    val spacing12: Dp
    val spacing24Third: Dp
    val spacing8: Dp
    val spacing88: Dp
    val spacing4Alt: Dp
    val spacing44Alt: Dp
    val spacing24Alt: Dp
    val spacing5: Dp
    val spacing10: Dp
    val spacing26Alt: Dp
    val spacing20: Dp
    val spacing16: Dp
    val spacing48: Dp
    val spacing12Fourth: Dp
    val spacing2: Dp
    val spacing8Alt: Dp
    val maxWidth120: Dp
    val spacing24: Dp
    val maxWidth200: Dp
    val spacing36: Dp
    val spacing12Second: Dp
    val spacing6: Dp
    val spacing10Alt: Dp
    val spacing4: Dp
    val spacing16Alt: Dp
    val spacing20Alt: Dp
    val maxWidth480: Dp
    val maxWidth560: Dp
    val spacing32Third: Dp
    val spacing48Alt: Dp
    val spacing48Tall: Dp
    val spacing52Alt: Dp
    val spacing44: Dp
    val spacing72: Dp
    val spacing22: Dp
    val spacing72Alt: Dp
    val spacing26: Dp
    val spacing32: Dp
    val spacing40: Dp
    val maxWidth999: Dp
    val spacing14: Dp

    init {
        val size = 4f
        // .dp keeps the number as a dp float with no density scaling. For example,
        // spacing16 holds 16.0f, and pixels are only worked out later against the screen density.
        spacing4 = size.dp
        val size2 = 8f
        spacing8 = size2.dp
        // size3 feeds spacing12 and its Alt, Second, Third, Fourth and Fifth variants, so all six
        // hold 12.dp; editing size3 moves all six, while editing one assignment moves only that
        // field.
        val size3 = 12f
        spacing12 = size3.dp
        val size4 = 16f
        spacing16 = size4.dp
        val size5 = 20f
        spacing20 = size5.dp
        val size6 = 24f
        spacing24 = size6.dp
        val size7 = 32f
        spacing32 = size7.dp
        // Sizes used by a single field, such as 40 and 6 here, are written as literals rather than
        // locals.
        spacing40 = 40f.dp
        spacing6 = 6f.dp
        val size8 = 10f
        spacing10 = size8.dp
        spacing20Alt = size5.dp
        maxWidth480 = 480f.dp
        maxWidth560 = 560f.dp
        spacing12Alt = size3.dp
        spacing12Second = size3.dp
        spacing16Alt = size4.dp
        spacing5 = 5f.dp
        spacing12Third = size3.dp
        val size9 = 18f
        spacing18 = size9.dp
        spacing24Alt = size6.dp
        // maxWidth999 is read below by pillRadius.
        maxWidth999 = 999f.dp
        spacing32Alt = size7.dp
        val size10 = 14f
        spacing14 = size10.dp
        // size11 feeds spacing48, spacing48Alt, spacing48Wide and spacing48Tall, so all four are
        // 48.dp.
        val size11 = 48f
        spacing48 = size11.dp
        spacing48Alt = size11.dp
        spacing48Wide = size11.dp
        val size12 = 72f
        spacing72 = size12.dp
        spacing12Fourth = size3.dp
        val size13 = 26f
        spacing26 = size13.dp
        val size14 = 52f
        spacing52 = size14.dp
        maxWidth200 = 200f.dp
        spacing48Tall = size11.dp
        val size15 = 44f
        spacing44 = size15.dp
        val size16 = 36f
        spacing36 = size16.dp
        spacing32Third = size7.dp
        spacing52Alt = size14.dp
        spacing14Alt = size10.dp
        spacing10Alt = size8.dp
        maxWidth120 = 120f.dp
        spacing36Alt = size16.dp
        spacing4Alt = size.dp
        spacing12Fifth = size3.dp
        spacing16Third = size4.dp
        spacing18Alt = size9.dp
        spacing22 = 22f.dp
        spacing24Third = size6.dp
        spacing26Alt = size13.dp
        spacing36Wide = size16.dp
        spacing44Alt = size15.dp
        spacing72Alt = size12.dp
        spacing32Fourth = size7.dp
        spacing88 = 88f.dp
        spacing2 = 2f.dp
        spacing8Alt = size2.dp
        spacing16Fourth = size4.dp
    }

    /**
     * Unlike every other value here, this is not fixed at init. It is rebuilt on each read
     * from LockedUiConstraints, so it always follows whatever that currently returns.
     */
    val minTouchTarget: Dp get() = LockedUiConstraints.minimumTouchDp.dp

    // Names the screens use for the values above; each reads one field and holds no number of its own.
    @get:JvmName("spacing12ThirdCapital") val Spacing12Third: Dp get() = spacing12Third
    val appBarItemSpacing: Dp get() = spacing8
    /**
     * cardPadding, footerVerticalPadding, gapLarge, iconSm, pagePadding, sectionGap and others
     * read spacing16, so assigning spacing16 = 20f.dp would move all of them to 20dp.
     */
    val cardPadding: Dp get() = spacing16
    val cardRadius: Dp get() = spacing12
    val contentMaxWidth: Dp get() = maxWidth560
    val controlHeight: Dp get() = spacing44
    val cornerRadius: Dp get() = spacing12
    val footerVerticalPadding: Dp get() = spacing16
    val gapLarge: Dp get() = spacing16
    val gapMedium: Dp get() = spacing12
    val gapSmall: Dp get() = spacing8
    val iconButtonSize: Dp get() = spacing40
    val iconRadius: Dp get() = spacing12
    val iconSm: Dp get() = spacing16
    val iconSmall: Dp get() = spacing16
    val indicatorBottomPadding: Dp get() = spacing8
    val indicatorWidth: Dp get() = spacing20
    val inputHeight: Dp get() = spacing44
    val itemSpacing: Dp get() = spacing12
    val listBottomPadding: Dp get() = spacing24
    val maxWidth: Dp get() = maxWidth560
    val pagePadding: Dp get() = spacing16
    val pagePaddingY: Dp get() = spacing12
    /**
     * Reads maxWidth999, the 999dp value.
     */
    val pillRadius: Dp get() = maxWidth999
    val radiusLarge: Dp get() = spacing16
    val radiusLg: Dp get() = spacing16
    val radiusMd: Dp get() = spacing12
    val radiusSm: Dp get() = spacing8
    val radiusSmall: Dp get() = spacing8
    val sectionGap: Dp get() = spacing16
    val sectionSpacing: Dp get() = spacing16
    val smallSpacing: Dp get() = spacing8
    val space12: Dp get() = spacing12
    val space8: Dp get() = spacing8
    val spaceLg: Dp get() = spacing16
    val spaceMd: Dp get() = spacing12
    val spaceSm: Dp get() = spacing8
    val spaceXl: Dp get() = spacing24
    val spacing: Dp get() = spacing8
    /**
     * The numbers in these names do not give the dp value: spacing1 reads spacing4 (4dp) and
     * spacing3 reads spacing12 (12dp).
     */
    val spacing1: Dp get() = spacing4
    val spacing3: Dp get() = spacing12
    val spacingLg: Dp get() = spacing16
    val spacingMd: Dp get() = spacing12
    val spacingMedium: Dp get() = spacing12
    val spacingSm: Dp get() = spacing8
    val spacingSmall: Dp get() = spacing8
    val spacingXs: Dp get() = spacing4
    /**
     * spacingXxs is 2dp, through spacing2.
     */
    val spacingXxs: Dp get() = spacing2
    val stepperValueWidth: Dp get() = spacing40
    val tagCorner: Dp get() = spacing4
    val tagRadius: Dp get() = spacing4
    /**
     * Reads maxWidth120, so this minimum height is 120dp.
     */
    val textAreaMinHeight: Dp get() = maxWidth120
}
