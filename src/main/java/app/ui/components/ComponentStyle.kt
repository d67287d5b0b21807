/*
 * Resolves brand style data into StyleConfig objects and applies them to composables as margins,
 * size limits, shadows, backgrounds, borders, separators and padding. componentStyle reads the
 * brand style and dark mode from composition locals, asks the brand for the style of a component,
 * and replaces "$id" colour references using resolveColorRefs. ComponentStyleScope narrows that
 * brand style to a page and prefix for everything beneath it. applyStyleModifier then chains the
 * drawing helpers in a fixed order: shadow, then background, content and borders.
 */
package app.ui.components

import android.graphics.BlurMaskFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.brand.LocalBrandStyle
import app.theme.AppDimens
import app.theme.LocalAppShapes
import app.theme.LocalIsDark
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import android.graphics.Color as AndroidColor

/**
 * Defaults to null, so reading it with no provider above gives no style rather than failing.
 */
val LocalComponentStyle = compositionLocalOf<StyleConfig?> { null }

/**
 * Several naming schemes map onto the same four lookup values, and the first non-null alias in
 * each chain wins.
 */
@Composable
fun componentStyle(
    kind: String,
    page: String? = kind,
    prefix: String = "",
    tags: Set<String> = emptySet(),
    // The names BrandStyle.getStyle gives these (slot, variant, states), as several callers write them.
    slot: String? = null,
    variant: String? = null,
    states: Set<String>? = null,
    state: Set<String>? = null,
    // A row's place in its group (first/last/only); the brand styles carry no such state, so it changes nothing.
    position: String? = null,
    // componentStyle(componentId = "card", kind = "stat", stateTags = …): the component, its variant and states.
    componentId: String? = null,
    stateTags: Set<String>? = null,
): StyleConfig {
    // Example: componentId = "card" and kind = "stat" with no slot or variant give page "card",
    // prefix "stat" and kind "card". page and prefix are computed before kind is reassigned, so
    // they still see the caller's kind.
    val page = slot ?: componentId ?: page ?: kind
    val prefix = variant ?: (if (componentId != null) kind else prefix)
    val tags = states ?: state ?: stateTags ?: tags
    val kind = componentId ?: kind
    val brand = LocalBrandStyle.current
    val dark = LocalIsDark.current
    // Plus on maps keeps the right-hand value, so a semantic colour overrides a brand colour with
    // the same id. Sets compare by content, so a new but equal tags set does not re-resolve the
    // style; switching dark mode does.
    return remember(brand, dark, kind, page, prefix, tags) {
        StyleConfig(resolveColorRefs(brand.getStyle(kind, page, prefix, tags, dark), brand.colorsFor(dark) + brand.buildSemantic(dark)))
    }
}

/**
 * Provides the brand style scoped to [page] and [prefix], and the matching shapes, to [content].
 */
@Composable
fun ComponentStyleScope(
    page: String? = null,
    prefix: String? = null,
    path: String? = null,
    content: @Composable () -> Unit
) {
    // When both are given, path takes precedence over prefix.
    val prefix = path ?: prefix
    val brand = LocalBrandStyle.current
    // Keeps one scoped instance while brand, page and prefix are unchanged, so componentStyle
    // calls below, which key their remember on the brand, are not recomputed on every
    // recomposition.
    val scoped = remember(brand, page, prefix) {
        brand.withPageAndPrefix(page, prefix)
    }
    // Shapes are derived from the scoped page state, so corner shapes follow the same page as the
    // colours.
    CompositionLocalProvider(
        LocalBrandStyle provides scoped,
        LocalAppShapes provides AppDimens.from(scoped.pageState),
        content = content
    )
}

@Composable
fun StyledSeparator(style: StyleConfig, isLast: Boolean) {
    val styleName = style.getString("separator.style")

    // A "none" separator takes no space at all, including its before and after spacing.
    if (styleName == "none") return

    if (isLast && style.getBoolean("separator.hide_last")) return

    // The configured width becomes the Canvas height, and the spacing values are padding around
    // it. For example, width 1 with space_before 8 gives an 8dp gap and then a 1dp line.
    val width = style.getFloat("separator.width").dp
    val modifier = Modifier
        .fillMaxWidth()
        .padding(
            start = style.getFloat("separator.inset_left").dp,
            end = style.getFloat("separator.inset_right").dp,
            top = style.getFloat("separator.space_before").dp,
            bottom = style.getFloat("separator.space_after").dp
        )
        .height(width)

    Canvas(modifier = modifier) {
        drawSeparator(width, style, this)
    }
}

private fun drawSeparator(width: Dp, style: StyleConfig, drawScope: DrawScope) {
    // Dash lengths scale with the stroke, so at 2px "dashed" draws 12px on and 8px off, and
    // "dotted" draws 2px on and 4px off.
    val strokeWidth = with(drawScope) { width.toPx() }
    val styleName = style.getString("separator.style")
    val pathEffect = when (styleName) {
        "dashed" -> PathEffect.dashPathEffect(floatArrayOf(strokeWidth * 6, strokeWidth * 4))
        "dotted" -> PathEffect.dashPathEffect(floatArrayOf(strokeWidth, strokeWidth * 2))
        else -> null
    }

    // A zero width draws nothing. The line sits at half its own width, so the stroke exactly fills
    // the Canvas height.
    if (strokeWidth > 0f) {
        val color = style.getColor("separator.color")
        val centerY = strokeWidth / 2
        drawScope.drawLine(
            color = color,
            start = androidx.compose.ui.geometry.Offset(0f, centerY),
            end = androidx.compose.ui.geometry.Offset(drawScope.size.width, centerY),
            strokeWidth = strokeWidth,
            pathEffect = pathEffect
        )
    }
}

/**
 * The modifier order sets the layers from outside in: margin, size bounds, shadow, clip with
 * background and borders, and finally inner padding. Because the padding comes last, content is
 * inset inside the border rather than the border moving inward.
 */
fun Modifier.applyStyleModifier(
    style: StyleConfig,
    applyPadding: Boolean = true,
    fillLayer: Boolean = true
): Modifier {
    var sizeModifier = this.padding(
        start = style.getFloat("margin.left").dp,
        end = style.getFloat("margin.right").dp,
        top = style.getFloat("margin.top").dp,
        bottom = style.getFloat("margin.bottom").dp
    )
    val dimensions = listOf("width", "height")
    for (dimension in dimensions) {
        val minSize = style.getFloat("size.min_$dimension").dp
        // A max of zero or less means the dimension has no upper bound.
        val maxSize = style.getFloat("size.max_$dimension").takeIf { it > 0 }?.dp ?: Dp.Infinity
        sizeModifier =
            if (dimension == "width") sizeModifier.widthIn(minSize, maxSize)
            else sizeModifier.heightIn(minSize, maxSize)

        val mode = style.getString("size.${dimension}_mode")
        // These size modifiers follow widthIn or heightIn, so the min and max bounds still
        // constrain a fixed or fill size.
        if (mode == "fixed") {
            sizeModifier =
                if (dimension == "width") sizeModifier.width(style.getFloat("size.width").dp)
                else sizeModifier.height(style.getFloat("size.height").dp)
        } else if (mode == "fill") {
            sizeModifier =
                if (dimension == "width") sizeModifier.fillMaxWidth()
                else sizeModifier.fillMaxHeight()
        }
    }

    // The shadow layer comes before the clip, so its blur and offset can extend past the rounded
    // shape.
    val withShadow = sizeModifier.drawWithContent {
        drawShadow(style, this)
    }

    // With fillLayer, the clip covers background, content and borders. Without it, only the
    // background is clipped inside drawBorders, and content may spill over the corners.
    val withBorders = (if (fillLayer) withShadow.clip(style.getCornerShape()) else withShadow).drawWithContent {
        drawBorders(style, fillLayer, this)
    }

    return if (applyPadding) withBorders.padding(style.getPadding()) else withBorders
}

private fun drawBorders(style: StyleConfig, fillLayer: Boolean, drawScope: ContentDrawScope) {
    val outline = style.getCornerShape().createOutline(drawScope.size, drawScope.layoutDirection, drawScope)
    val borderPath = Path()
    borderPath.addOutline(outline)
    val canvasWidth = drawScope.size.width
    val canvasHeight = drawScope.size.height

    // Background is drawn first, then content, then borders, so borders always lie over the
    // content.
    if (fillLayer) {
        drawBackground(drawScope, style)
    } else {
        // The clip is undone by save and restore. The draw size is reset as well, so later drawing
        // in this scope uses the full bounds.
        val originalSize = drawScope.drawContext.size
        drawScope.drawContext.canvas.save()
        try {
            drawScope.drawContext.transform.clipPath(borderPath, ClipOp.Intersect)
            drawBackground(drawScope, style)
        } finally {
            drawScope.drawContext.canvas.restore()
            drawScope.drawContext.size = originalSize
        }
    }

    drawScope.drawContent()

    val borderSides = listOf("top", "right", "bottom", "left")
    for ((index, side) in borderSides.withIndex()) {
        val styleName = style.getString("border.$side.style")
        val strokeWidth = drawScope.run { style.getFloat("border.$side.width").dp.toPx() }

        // Each side is skipped on its own, so a box can show only some of its borders.
        if (styleName == "none" || strokeWidth <= 0) continue

        // Triangle from the center to this side's two corners, so the outline is only stroked along this side.
        val sidePath = Path()
        sidePath.apply {
            moveTo(canvasWidth / 2f, canvasHeight / 2f)
            // Corner order matches borderSides: top uses corners 0 and 1, right 1 and 2, bottom 2
            // and 3, and left 3 and 0. Neighbouring sides therefore meet on the diagonals from the
            // centre.
            val corners = listOf(
                Offset(0f, 0f),
                Offset(canvasWidth, 0f),
                Offset(canvasWidth, canvasHeight),
                Offset(0f, canvasHeight)
            )
            lineTo(corners[index].x, corners[index].y)
            lineTo(corners[(index+1)%4].x, corners[(index+1)%4].y)
            close()
        }

        val pathEffect = when (styleName) {
            "dashed" -> PathEffect.dashPathEffect(floatArrayOf(strokeWidth * 6, strokeWidth * 4))
            "dotted" -> PathEffect.dashPathEffect(floatArrayOf(strokeWidth, strokeWidth * 2))
            else -> null
        }

        val sideMask = sidePath
        val originalSize = drawScope.drawContext.size
        drawScope.drawContext.canvas.save()
        try {
            drawScope.drawContext.transform.clipPath(sideMask, ClipOp.Intersect)
            drawScope.drawOutline(
                outline = outline,
                color = style.getColor("border.$side.color"),
                style = Stroke(
                    width = strokeWidth * 2, 
                    pathEffect = pathEffect
                )
            )
        } finally {
            drawScope.drawContext.canvas.restore()
            drawScope.drawContext.size = originalSize
        }
    }
}

/**
 * The shadow is the same corner outline, filled and blurred on the native canvas and shifted by
 * the offsets. Content is drawn afterwards, so it covers the shadow.
 */
private fun drawShadow(style: StyleConfig, drawScope: ContentDrawScope) {
    val outline = style.getCornerShape().createOutline(drawScope.size, drawScope.layoutDirection, drawScope)
    val path = Path()
    path.addOutline(outline)

    if (style.getBoolean("shadow.enabled")) {
        val canvas = drawScope.drawContext.canvas
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // shadow.opacity replaces the colour's own alpha rather than multiplying it.
        paint.color = style.getColor("shadow.color")
            .copy(alpha = style.getFloat("shadow.opacity"))
            .toArgb()
        val blurPx = drawScope.run { style.getFloat("shadow.blur").dp.toPx() }
        // BlurMaskFilter rejects a radius of zero or less, so a zero blur is raised to 0.01px,
        // which is visually sharp.
        paint.maskFilter = BlurMaskFilter(max(0.01f, blurPx), BlurMaskFilter.Blur.NORMAL)
        canvas.nativeCanvas.save()
        canvas.nativeCanvas.translate(
            drawScope.run { style.getFloat("shadow.offset_x").dp.toPx() },
            drawScope.run { style.getFloat("shadow.offset_y").dp.toPx() }
        )
        // The native drawPath needs android.graphics.Path, and any other Path implementation
        // throws here.
        canvas.nativeCanvas.drawPath((path as? AndroidPath)?.internalPath ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path"), paint)
        canvas.nativeCanvas.restore()
    }

    drawScope.drawContent()
}

private fun drawBackground(drawScope: DrawScope, style: StyleConfig) {
    // Opacity defaults to fully opaque and applies to solid and gradient fills alike.
    val alpha = style.getFloat("background.opacity", 1f)

    if (style.getString("background.kind") == "solid") {
        drawScope.drawRect(
            color = style.getColor("background.color"),
            alpha = alpha
        )
    }

    if (style.getString("background.kind") in listOf("linear", "radial")) {
        // A gradient with a missing stops array or fewer than two stops draws no background.
        val stops = style.resolvePath("background.stops") as? JSONArray ?: return
        if (stops.length() < 2) return

        val stopPoints = Array(stops.length()) { i ->
            val stop = stops.getJSONObject(i)
            // Stop colours are parsed with AndroidColor.parseColor, which throws
            // IllegalArgumentException for text it cannot parse, such as a "$id" that was not
            // resolved.
            stop.getDouble("position").toFloat() to
                    androidx.compose.ui.graphics.Color(AndroidColor.parseColor(stop.getString("color")))
        }
        val angle = style.getFloat("background.angle")
        val direction = Offset(cos(Math.toRadians(angle.toDouble())).toFloat(), sin(Math.toRadians(angle.toDouble())).toFloat())
        // Projecting half the box onto the direction makes the gradient run from edge to edge
        // along the angle. For example, at angle 0 in a 200x100 box, direction is (1,0) and
        // diagonal is 100, giving start (0,50) and end (200,50). Angles are in degrees, and with y
        // pointing down, 90 runs top to bottom.
        val diagonal = (abs(direction.x) * drawScope.size.width + abs(direction.y) * drawScope.size.height) / 2f
        val origin = Offset(drawScope.size.width / 2, drawScope.size.height / 2)

        if (style.getString("background.kind") == "linear") {
            val start = origin - direction * diagonal
            val end = origin + direction * diagonal
            val gradient = Brush.linearGradient(*stopPoints, start = start, end = end)
            drawScope.drawRect(brush = gradient, alpha = alpha)
        } else {
            val radialPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                // The gradient is built as a unit circle at the origin. The local matrix then
                // scales it to an ellipse and moves it to the chosen centre.
                shader = RadialGradient(
                    0f, 0f, 1f, 
                    stopPoints.map { it.second.toArgb() }.toIntArray(), 
                    stopPoints.map { it.first }.toFloatArray(), 
                    android.graphics.Shader.TileMode.CLAMP
                ).apply {
                    setLocalMatrix(Matrix().apply {
                        // radius is a fraction of each side, so 200x100 with the default 0.7 gives
                        // radii of 140 and 70px. The value 1 is a floor that keeps the scale from
                        // collapsing to zero on an empty size.
                        setScale(
                            max(1f, drawScope.size.width * style.getFloat("background.radius", 0.7f)),
                            max(1f, drawScope.size.height * style.getFloat("background.radius", 0.7f))
                        )
                        // The centre is also a fraction of the size, so the defaults put it at
                        // (100,50) in a 200x100 box.
                        postTranslate(
                            drawScope.size.width * style.getFloat("background.center_x", 0.5f),
                            drawScope.size.height * style.getFloat("background.center_y", 0.5f)
                        )
                    })
                }
                // Paint alpha is an integer from 0 to 255, so an opacity of 0.5 becomes 128.
                this.alpha = (alpha * 255).roundToInt()
            }

            drawScope.drawContext.canvas.nativeCanvas.drawRect(
                0f, 0f, drawScope.size.width, drawScope.size.height, radialPaint
            )
        }
    }
}

/**
 * A style may name a colour as "$id", an id of the brand style's colours (or semantic colours) of the mode; this gives a copy with
 * each such reference replaced by its "#RRGGBB" value. Unknown ids stay as written.
 */
internal fun resolveColorRefs(style: JSONObject, palette: Map<String, String>): JSONObject {
    // Builds new objects and arrays at every level instead of editing them, so the brand's
    // original JSON is left unchanged. Only strings starting with "$" are looked up; numbers,
    // booleans and other strings pass through as they are.
    fun resolve(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { copy -> value.keys().forEach { key -> copy.put(key, resolve(value.get(key))) } }
        is JSONArray -> JSONArray().also { copy -> for (i in 0 until value.length()) copy.put(resolve(value.get(i))) }
        is String -> if (value.startsWith("$")) palette[value.drop(1)] ?: value else value
        else -> value
    }
    return resolve(style) as JSONObject
}
