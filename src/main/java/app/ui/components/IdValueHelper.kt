package app.ui.components

/**
 * A blank or whitespace-only id gives IdValueTypeB(fallback). Any other id is returned as the
 * string.
 */
fun toIdValue(id: String, fallback: Int): Any =
    if (id.isBlank()) IdValueTypeB(fallback) else id

/** The key used for an item without an id: its fallback position. */
data class IdValueTypeB(val value: Int)
