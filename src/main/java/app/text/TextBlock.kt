package app.text

/** One paragraph of a product description; [matched] when it is a block that the block pattern picks out. */
data class TextBlock(val text: String, val matched: Boolean)
