package app.ui.components

/**
 * Data class: equality and hashing compare both tab and label.
 */
data class TabItem(
	val tab: Tab,
	val label: String,
)
