/*
 * Holds the page layout sizes in dp for the current brand style, either from the constructor
 * defaults or read by from out of a pageState JsonWrapper. AppTheme2 builds one per brand style
 * and provides it through LocalAppShapes. AppTheme.dimens, spacing, layout and screenPadding all
 * return that same instance. Most extra getters forward to one of the nine fields, but the
 * numbered spacing getters read the fixed Dimens object and do not follow the brand style.
 */
package app.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.JsonWrapper

/**
 * The page layout tokens of the current brand style (page padding, gaps, card padding), read from
 * BrandStyle.pageState (see ThemeValidator.toThemeSettings); the defaults apply when no brand
 * style is provided.
 */
@Immutable
data class AppDimens(
    val pageStart: Dp = 16.dp,
    val pageEnd: Dp = 16.dp,
    val pageTop: Dp = 12.dp,
    val pageBottom: Dp = 24.dp,
    val sectionGap: Dp = 16.dp,
    val itemGap: Dp = 12.dp,
    val columnGap: Dp = 12.dp,
    val cardPadding: Dp = 16.dp,
    val rowMinHeight: Dp = 48.dp,
) {
    // Names the screens use for the values above and for Dimens fields; each reads one value.
    val screenPaddingStart: Dp get() = pageStart
    /**
     * None of these aliases stores a value, so a pageStart changed through copy or from moves all
     * of them at once.
     */
    val pagePaddingStart: Dp get() = pageStart
    val gutterStart: Dp get() = pageStart
    val startPad: Dp get() = pageStart
    val pageStartPadding: Dp get() = pageStart
    val horizontalPadding: Dp get() = pageStart
    val pageHorizontal: Dp get() = pageStart
    val pagePadding: Dp get() = pageStart
    val screenPaddingEnd: Dp get() = pageEnd
    val pagePaddingEnd: Dp get() = pageEnd
    val gutterEnd: Dp get() = pageEnd
    val endPad: Dp get() = pageEnd
    val pageEndPadding: Dp get() = pageEnd
    val horizontalPaddingEnd: Dp get() = pageEnd
    val screenPaddingTop: Dp get() = pageTop
    val topPad: Dp get() = pageTop
    val pagePaddingTop: Dp get() = pageTop
    val gutterTop: Dp get() = pageTop
    val pageVertical: Dp get() = pageTop
    val verticalPadding: Dp get() = pageTop
    /**
     * The vertical-padding names read pageTop only; pageBottom is a separate value with its own
     * aliases.
     */
    val screenPaddingVertical: Dp get() = pageTop
    val screenPaddingBottom: Dp get() = pageBottom
    val bottomPadding: Dp get() = pageBottom
    val bottomPad: Dp get() = pageBottom
    val listBottomPadding: Dp get() = pageBottom
    val contentBottomInset: Dp get() = pageBottom
    val sectionSpacing: Dp get() = sectionGap
    val blockSpacing: Dp get() = sectionGap
    val spacingLarge: Dp get() = sectionGap
    val itemSpacing: Dp get() = itemGap
    val listGap: Dp get() = itemGap
    val listVerticalSpacing: Dp get() = itemGap
    val gridVerticalSpacing: Dp get() = itemGap
    val cardSpacing: Dp get() = itemGap
    val spacingMedium: Dp get() = itemGap
    val mediumSpacing: Dp get() = itemGap
    val card_body_gap_md: Dp get() = itemGap
    val gridHorizontalSpacing: Dp get() = columnGap
    val cardHorizontal: Dp get() = cardPadding
    /**
     * From here down, each alias reads a constant on Dimens, not this instance, so from(pageState)
     * and copy have no effect on them.
     */
    val smallSpacing: Dp get() = Dimens.spacing8
    val spacingSmall: Dp get() = Dimens.spacing8
    val spacing8: Dp get() = Dimens.spacing8
    val spacing12: Dp get() = Dimens.spacing12
    val space16: Dp get() = Dimens.spacing16
    val spacing16: Dp get() = Dimens.spacing16
    val space18: Dp get() = Dimens.spacing18
    val spacing16Third: Dp get() = Dimens.spacing16Third
    val spacing18Alt: Dp get() = Dimens.spacing18Alt
    val spacing22: Dp get() = Dimens.spacing22
    val spacing32Alt: Dp get() = Dimens.spacing32Alt
    val spacing32Fourth: Dp get() = Dimens.spacing32Fourth
    val spacing36Wide: Dp get() = Dimens.spacing36Wide
    val spacing48Alt: Dp get() = Dimens.spacing48Alt
    val spacing52Alt: Dp get() = Dimens.spacing52Alt

    // Call forms and short names as callers write them; `start`/`end` for AppTheme.screenPadding.
    fun cardSpacing(): Dp = itemGap
    /**
     * The call forms return the same fields as pageStart and pageEnd.
     */
    fun paddingStart(): Dp = pageStart
    fun paddingEnd(): Dp = pageEnd
    val start: Dp get() = pageStart
    val padX: Dp get() = pageStart
    val padRight: Dp get() = pageEnd
    val contentTop: Dp get() = pageTop
    /**
     * cardGap is itemGap; copy(cardGap = x) writes its argument back through itemGap.
     */
    val cardGap: Dp get() = itemGap

    /** `copy(cardGap = x)`: the card gap is the item gap. */
    fun copy(cardGap: Dp): AppDimens = copy(itemGap = cardGap)
    /**
     * Together with start, this gives the pair AppTheme.screenPadding exposes.
     */
    val end: Dp get() = pageEnd

    /**
     * The companion's sectionSpacing reads Dimens.sectionSpacing, not an instance's sectionGap, so
     * it can differ from a brand's section_gap.
     */
    companion object {
        /** The section gap outside composition (the default page style's). */
        val sectionSpacing: Dp get() = Dimens.sectionSpacing

        /**
         * Delegates to from with the same argument.
         */
        fun fromPageState(pageState: JsonWrapper): AppDimens = from(pageState)

        /**
         * Every field is passed explicitly, so the constructor defaults never apply on this path.
         * Each readInt result is taken as a count of dp; for example, page_padding 20 gives
         * pageStart 20.dp. The end padding comes from page_padding_right, the top from content_top
         * and the column gap from item_column_gap.
         */
        fun from(pageState: JsonWrapper): AppDimens = AppDimens(
            pageStart = pageState.readInt("page_padding").dp,
            pageEnd = pageState.readInt("page_padding_right").dp,
            pageTop = pageState.readInt("content_top").dp,
            pageBottom = pageState.readInt("page_bottom").dp,
            sectionGap = pageState.readInt("section_gap").dp,
            itemGap = pageState.readInt("item_gap").dp,
            columnGap = pageState.readInt("item_column_gap").dp,
            cardPadding = pageState.readInt("card_padding").dp,
            rowMinHeight = pageState.readInt("row_min_height").dp,
        )
    }
}
