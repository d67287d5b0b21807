/*
 * Pairs a filter label with an optional reason, compared by value.
 */
package app.ui.wallet

data class TxFilter(val label: String, val reason: String? = null)
