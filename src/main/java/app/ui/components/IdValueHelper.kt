package app.ui.components

/**
 * A blank or whitespace-only id gives IdValueTypeB(fallback). Any other id is returned as the
 * string.
 */
fun toIdValue(id: String, fallback: Int): Any =
    if (id.isBlank()) IdValueTypeB(fallback) else id
