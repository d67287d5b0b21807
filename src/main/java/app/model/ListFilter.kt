/*
 * Pairs a filter key with its label string and does no parsing.
 */
package app.model

data class ListFilter(
    val key: String,
    val label: String,
)
