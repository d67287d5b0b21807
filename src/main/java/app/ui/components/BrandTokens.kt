package app.ui.components

import app.model.BrandStyle
import app.model.JsonWrapper

/** The brand style's page tokens (its pageState: card_radius, tag_radius, input_radius, image_radius …) by key. */
class BrandTokens(private val state: JsonWrapper) {
    fun dimension(key: String): Float = state.readInt(key).toFloat()
}

val BrandStyle.tokens: BrandTokens get() = BrandTokens(pageState)

/** A pageState number in dp units. */
fun JsonWrapper.dimen(key: String): Int = readInt(key)

fun JsonWrapper.dimension(key: String): Float = readInt(key).toFloat()

fun JsonWrapper.styleValue(key: String): String = readString(key)

/** The configured header of this style's page. */
fun BrandStyle.headerJson() = getHeaderJson()
