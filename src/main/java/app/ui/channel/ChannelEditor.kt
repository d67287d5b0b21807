/*
 * Carries a channel's name, optional user and leader ids, and rates for editing.
 */
package app.ui.channel

import app.model.ChannelRates

data class ChannelEditor(
    val name: String,
    val userId: String? = null,
    val leaderId: String? = null,
    val rates: ChannelRates = ChannelRates(),
)
