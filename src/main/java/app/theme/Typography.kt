/*
 * Tables the app's named text styles and control size steps, keyed by string; a lookup by an
 * unknown key gets null from the map.
 */
package app.theme

object Typography {
    const val baseUnit = 8

    /**
     * Each spec lists size, line height, weight and letter spacing in that order, so "body" is
     * size 14 on a 24 line at weight 400. Several keys hold the same numbers, for example display,
     * heroNum and heroInput, and because TextStyleSpec compares by value those entries are equal.
     */
    val textStyles: Map<String, TextStyleSpec> = mapOf("display" to TextStyleSpec(34.0f, 38.0f, 700, -0.025f), "h1" to TextStyleSpec(28.0f, 36.0f, 700, 0.0f), "h2" to TextStyleSpec(20.0f, 28.0f, 700, 0.01f), "h3" to TextStyleSpec(14.5f, 20.0f, 600, 0.0f), "section" to TextStyleSpec(16.0f, 22.0f, 700, 0.01f), "body" to TextStyleSpec(14.0f, 24.0f, 400, 0.0f), "read" to TextStyleSpec(16.0f, 29.0f, 400, 0.0f), "readBody" to TextStyleSpec(14.0f, 24.0f, 400, 0.0f), "cap" to TextStyleSpec(11.5f, 18.0f, 400, 0.0f), "overline" to TextStyleSpec(9.5f, 14.0f, 600, 0.0f), "micro" to TextStyleSpec(11.0f, 16.0f, 400, 0.0f), "heroNum" to TextStyleSpec(34.0f, 38.0f, 700, -0.025f), "heroInput" to TextStyleSpec(34.0f, 38.0f, 700, -0.025f), "headline" to TextStyleSpec(20.0f, 28.0f, 700, -0.01f), "bodyCopy" to TextStyleSpec(14.0f, 24.0f, 400, 0.0f), "label" to TextStyleSpec(13.0f, 18.0f, 500, 0.0f), "buttonLg" to TextStyleSpec(14.0f, 20.0f, 700, 0.0f), "buttonMd" to TextStyleSpec(13.0f, 18.0f, 700, 0.0f), "buttonSm" to TextStyleSpec(12.0f, 17.0f, 700, 0.0f), "buttonXs" to TextStyleSpec(12.0f, 16.0f, 700, 0.0f), "tab" to TextStyleSpec(10.0f, 14.0f, 600, 0.0f), "filter" to TextStyleSpec(11.5f, 16.0f, 600, 0.0f), "segment" to TextStyleSpec(12.0f, 16.0f, 600, 0.0f), "dialogTitle" to TextStyleSpec(20.0f, 28.0f, 700, -0.01f), "emptyTitle" to TextStyleSpec(16.0f, 22.0f, 700, 0.0f), "price" to TextStyleSpec(24.0f, 30.0f, 700, -0.02f), "articleTitle" to TextStyleSpec(26.0f, 38.0f, 700, -0.015f))

    /**
     * Each step is a height and a horizontal padding in dp, so "md" is 44 dp tall with 16 dp
     * padding. mapOf keeps insertion order, so iteration runs from lg (48) down to xs (32).
     */
    val componentSizes: Map<String, ComponentSize> = mapOf("lg" to ComponentSize(48, 22), "md" to ComponentSize(44, 16), "sm" to ComponentSize(36, 14), "xs" to ComponentSize(32, 12))
}

/** Minimum height and horizontal padding, in dp, of one control size step (see ButtonSize). */
data class ComponentSize(val height: Int, val horizontalPadding: Int)
