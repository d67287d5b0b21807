/*
 * Models content as either text, possibly HTML, or an image URL.
 */
package app.shop

internal sealed interface Content {
    data class Text(val text: String, val html: Boolean) : Content
    data class Image(val url: String) : Content
}
