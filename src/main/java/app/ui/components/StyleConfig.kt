/*
 * Reads styling values out of a JSON object by dot-separated paths and turns them into Compose
 * padding, corner shapes, colours and text styles. Two reserved arrays, "_custom_fields" and
 * "_text_fields", are read once into sets; applyTextStyle overrides only the text attributes named
 * in the second set. Colours are cached per path, and padding and shape are built lazily on first
 * use. The trailing aliases all forward to these same getters.
 */
package app.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class StyleConfig(private val json: JSONObject) {

    companion object {

        /**
         * Each path is split on this character, so a key that itself contains a dot cannot be
         * reached.
         */
        private const val PATH_SEPARATOR = '.'

        /**
         * These are paths into nested "padding" and "radius" objects; a side that is missing reads
         * as 0 dp.
         */
        private const val PADDING_LEFT = "padding.left"
        private const val PADDING_TOP = "padding.top"
        private const val PADDING_RIGHT = "padding.right"
        private const val PADDING_BOTTOM = "padding.bottom"

        private const val RADIUS_TOP_LEFT = "radius.top_left"
        private const val RADIUS_TOP_RIGHT = "radius.top_right"
        private const val RADIUS_BOTTOM_RIGHT = "radius.bottom_right"
        private const val RADIUS_BOTTOM_LEFT = "radius.bottom_left"

        private const val FIELD_CUSTOM_FIELDS = "_custom_fields"
        private const val FIELD_TEXT_FIELDS = "_text_fields"

    }

    /**
     * A missing array gives an empty set, and duplicate entries collapse into one.
     */
    private val customFields: Set<String> =
        json.optJSONArray(FIELD_CUSTOM_FIELDS)?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } ?: emptySet()

    private val textFields: Set<String> =
        json.optJSONArray(FIELD_TEXT_FIELDS)?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } ?: emptySet()

    fun hasCustomField(path: String): Boolean =
        path in customFields

    fun hasTextField(field: String): Boolean =
        field in textFields

    /**
     * Walks one key at a time and yields null once a step is missing or is not an object. For
     * example, "padding.left" on {"padding":{"left":8}} gives 8, while "padding.left.x" gives
     * null.
     */
    fun resolvePath(path: String): Any? {
        var current: Any? = json
        for (key in path.split(PATH_SEPARATOR)) {
            current = (current as? JSONObject)?.opt(key)
        }
        return current
    }

    /**
     * Any JSON number is accepted, whether int or double; a string such as "8" falls back to
     * default.
     */
    fun getFloat(path: String, default: Float = 0f): Float =
        (resolvePath(path) as? Number)?.toFloat() ?: default

    fun getString(path: String, default: String = ""): String =
        resolvePath(path) as? String ?: default

    /**
     * Keyed by path only, so the first result for a path, including a fallback to that call's
     * default, is returned on every later call.
     */
    private val colorCache = mutableMapOf<String, Color>()

    fun getColor(path: String, default: Color = Color.Transparent): Color =
        colorCache.getOrPut(path) {
            // Any exception thrown while parsing the colour string is caught and turned into
            // default.
            runCatching { Color(android.graphics.Color.parseColor(getString(path))) }
                .getOrDefault(default)
        }

    /**
     * Only a JSON boolean true counts; the string "true" or the number 1 gives false.
     */
    fun getBoolean(path: String): Boolean =
        resolvePath(path) == true

    /**
     * Copies through a string round trip, so edits to the copy leave this config unchanged.
     */
    fun copyJson(): JSONObject =
        JSONObject(json.toString())

    /**
     * Left and right map to start and end, so in right-to-left layouts they trade sides.
     */
    val padding: PaddingValues by lazy {
        PaddingValues(
            start = getFloat(PADDING_LEFT).dp,
            top = getFloat(PADDING_TOP).dp,
            end = getFloat(PADDING_RIGHT).dp,
            bottom = getFloat(PADDING_BOTTOM).dp
        )
    }

    val cornerShape: RoundedCornerShape by lazy {
        RoundedCornerShape(
            topStart = getFloat(RADIUS_TOP_LEFT).dp,
            topEnd = getFloat(RADIUS_TOP_RIGHT).dp,
            bottomEnd = getFloat(RADIUS_BOTTOM_RIGHT).dp,
            bottomStart = getFloat(RADIUS_BOTTOM_LEFT).dp
        )
    }

    /**
     * The flags use bare names, while the values come from "text." paths; with "_text_fields"
     * ["font_size"] and text.font_size 14 the result has 14.sp and keeps every other attribute
     * from base. FontWeight accepts only 1 to 1000, so a flagged weight outside that range throws.
     */
    fun applyTextStyle(base: TextStyle): TextStyle =
        base.copy(
            color = if (hasTextField("color")) getColor("text.color") else base.color,
            fontSize = if (hasTextField("font_size")) getFloat("text.font_size").sp else base.fontSize,
            fontWeight = if (hasTextField("weight")) FontWeight(getFloat("text.weight").toInt()) else base.fontWeight,
            lineHeight = if (hasTextField("line_height")) getFloat("text.line_height").sp else base.lineHeight
        )


    // Other names the components read these by.
    @JvmName("cornerShapeOf") fun getCornerShape(): RoundedCornerShape = cornerShape
    @JvmName("paddingOf") fun getPadding(): PaddingValues = padding
    /**
     * Returns the same lazily built instance as cornerShape.
     */
    val shape: RoundedCornerShape get() = cornerShape
    val contentPadding: PaddingValues get() = padding
    fun getNumber(path: String, default: Float = 0f): Float = getFloat(path, default)
    fun getFloat(key: String): Float = getFloat(key, 0f)
    fun getDimension(path: String, default: Float = 0f): Float = getFloat(path, default)
    fun floatValue(path: String, default: Float = 0f): Float = getFloat(path, default)
    fun key(path: String, default: Float = 0f): Float = getFloat(path, default)
    fun color(path: String, default: Color = Color.Transparent): Color = getColor(path, default)
    fun resolveTextStyle(base: TextStyle): TextStyle = applyTextStyle(base)
    fun applyTo(base: TextStyle): TextStyle = applyTextStyle(base)

}
