/*
 * Renders Material 3 text whose color, size, weight and line height can come from a StyleConfig
 * instead of the caller. Both ConfiguredText overloads pick a config in this order: the explicit
 * argument, then LocalComponentStyle, then the "page" component style. Any text fields set in that
 * config replace the matching arguments, and the config-adjusted style is passed to Text.
 * configuredColor holds the one case where a caller value beats the config: a color equal to one
 * of five theme palette entries.
 */
package app.ui.components

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.theme.AppTheme

/**
 * Plain-string variant; it also accepts alias parameters and folds each one onto its main name
 * before anything else runs.
 */
@Composable
fun ConfiguredText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
    styleConfig: StyleConfig? = null,
    // Other names callers give the two parameters above.
    textStyle: TextStyle? = null,
    config: StyleConfig? = null,
    cfg: StyleConfig? = null,
    spec: StyleConfig? = null,
    componentStyle: StyleConfig? = null,
    styleEngine: StyleConfig? = null,
    align: TextAlign? = null,
    maxLinesAllowExpand: Int? = null,
) {
    // These locals shadow the parameters, so all later code sees only the merged values. The alias
    // wins whenever it is non-null: align = Center with textAlign = Start yields Center.
    val style = textStyle ?: style
    val textAlign = align ?: textAlign
    val maxLines = maxLinesAllowExpand ?: maxLines
    // The first non-null of the six config parameters is used, in the order written; if all are
    // null, the next step falls back further.
    val styleConfig = styleConfig ?: config ?: cfg ?: spec ?: componentStyle ?: styleEngine
    // With no explicit config, the composition-local one is used, and the "page" style only when
    // that is null too, so configured is non-null below.
    val configured = styleConfig
        ?: LocalComponentStyle.current
        ?: componentStyle("page")
    val resolvedColor = configuredColor(configured, color)
    // A configured value replaces the caller's argument even when the caller set one: fontSize =
    // 20.sp with a configured font size of 14 renders at 14.sp. The presence check uses the bare
    // field name while the lookup adds the "text." prefix.
    val resolvedFontSize = if (configured.hasTextField("font_size")) {
        configured.getNumber("text.font_size").sp
    } else {
        fontSize
    }
    val resolvedFontWeight = if (configured.hasTextField("weight")) {
        // The number is truncated to an Int weight, so 550.7 becomes FontWeight(550).
        FontWeight(configured.getNumber("text.weight").toInt())
    } else {
        fontWeight
    }
    val resolvedLineHeight = if (configured.hasTextField("line_height")) {
        configured.getNumber("text.line_height").sp
    } else {
        lineHeight
    }
    // Resolved values go to Text as explicit arguments, which Text applies over the fields of
    // style, so they take precedence over whatever applyTextStyle puts into the style.
    Text(
        text = text,
        modifier = modifier,
        color = resolvedColor,
        fontSize = resolvedFontSize,
        fontStyle = fontStyle,
        fontWeight = resolvedFontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = resolvedLineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onLayout,
        style = configured.applyTextStyle(style),
    )
}

/**
 * AnnotatedString variant with the same resolution but no aliases, plus inline content; onLayout
 * defaults to a no-op instead of null.
 */
@Composable
fun ConfiguredText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    onLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = LocalTextStyle.current,
    styleConfig: StyleConfig? = null,
) {
    val configured = styleConfig
        ?: LocalComponentStyle.current
        ?: componentStyle("page")
    val resolvedColor = configuredColor(configured, color)
    val resolvedFontSize = if (configured.hasTextField("font_size")) {
        configured.getNumber("text.font_size").sp
    } else {
        fontSize
    }
    val resolvedFontWeight = if (configured.hasTextField("weight")) {
        FontWeight(configured.getNumber("text.weight").toInt())
    } else {
        fontWeight
    }
    val resolvedLineHeight = if (configured.hasTextField("line_height")) {
        configured.getNumber("text.line_height").sp
    } else {
        lineHeight
    }
    Text(
        text = text,
        modifier = modifier,
        color = resolvedColor,
        fontSize = resolvedFontSize,
        fontStyle = fontStyle,
        fontWeight = resolvedFontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = resolvedLineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        inlineContent = inlineContent,
        onTextLayout = onLayout,
        style = configured.applyTextStyle(style),
    )
}

@Composable
fun configuredColor(styleConfig: StyleConfig, color: Color): Color {
    val palette = AppTheme.colors
    // Membership is by color value, so any color equal to one of these five counts as a theme
    // color, however it was built.
    val tokenColors = setOf(
        palette.primary,
        palette.secondary,
        palette.tertiary,
        palette.background,
        palette.surface,
    )
    // A theme color passed by the caller wins over the configured text color.
    val defaultColor = if (styleConfig.hasTextField("color") && color !in tokenColors) {
        // Color.Unspecified is not in the set, so a caller who gives no color gets the configured
        // color when one exists; an explicit Color.Red is replaced as well.
        styleConfig.getColor("text.color")
    } else {
        // Reached when the config has no text color or the caller passed a palette color, e.g.
        // palette.primary stays primary.
        color
    }
    return defaultColor
}
