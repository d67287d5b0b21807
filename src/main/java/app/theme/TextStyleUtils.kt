package app.theme

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import app.model.BrandStyle

object TextStyleUtils {
    /** The app's text rendering: no font padding, the line height centred around the glyphs. */
    fun applyAppTextStyle(style: TextStyle): TextStyle = style.copy(
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
    )

    /** A box exactly one text line of [lineHeight] tall, so single-line rows keep their height. */
    @Composable
    fun accountLineBox(modifier: Modifier, lineHeight: TextUnit): Modifier =
        modifier.height(with(LocalDensity.current) { lineHeight.toDp() })
}

/** Tabular (fixed-width) figures, so changing numbers do not shift. */
fun TextStyle.numeric(): TextStyle = copy(fontFeatureSettings = "tnum")

object ThemeShapes {
    /** The card corner radius of the brand style. */
    fun cardRadius(brandStyle: BrandStyle): Dp = brandStyle.pageState.readInt("card_radius").dp
}

fun applyAppTextStyle(style: TextStyle): TextStyle = TextStyleUtils.applyAppTextStyle(style)

fun tabularNums(style: TextStyle): TextStyle = style.numeric()

/** Spacing steps by size name. */
object Spacing {
    val small: Dp get() = Dimens.spacingSmall
    val medium: Dp get() = Dimens.spacingMedium
}

object AppSpacing {
    val spacing8: Dp get() = Dimens.spacing8
}
