/*
 * A data holder pairing a display label with an optional status.
 */
package app.shop

data class OrderFilter(val label: String, val status: String?)
